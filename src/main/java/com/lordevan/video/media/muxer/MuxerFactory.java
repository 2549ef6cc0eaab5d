package com.lordevan.video.media.muxer;

public final class MuxerFactory {
    public static Muxer create() {
        return new Muxer();
    }
}
