package com.lordevan.videotrim;

/**
 * An export failure reported to the editor with the exporter's error code.
 */
public class EncodingException extends Exception {

    public EncodingException(int code, String message) {
        super("Encoding error " + code + " : " + message);
    }
}
