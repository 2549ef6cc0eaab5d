/*
 * Mutable width and height pair, both public int fields.
 */
package com.lordevan.videotrim.model;

public final class Size {
    public int height;
    public int width;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
