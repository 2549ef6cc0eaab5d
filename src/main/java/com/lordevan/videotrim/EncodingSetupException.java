package com.lordevan.videotrim;

/**
 * An export that failed while setting up its codecs (error codes 1002 and 1003).
 */
public class EncodingSetupException extends Exception {

    public EncodingSetupException(int code, String message) {
        super("Encoding setup error " + code + " : " + message);
    }
}
