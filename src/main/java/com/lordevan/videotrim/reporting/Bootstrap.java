/*
 * start adds a Stub and a State to the static handlers list and walks it. send and sendWithExtras
 * build a Message from their arguments and then call flush, which walks the same list. Nothing
 * guards start, so each call appends another pair of handlers.
 */
package com.lordevan.videotrim.reporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reporting bootstrap
 */
public final class Bootstrap {

    private static List<Object> handlers = new ArrayList<>();

    public static void start() {
        handlers.add(new Stub());
        handlers.add(new State());

        for (Object h : handlers) {
        }
    }

    private static void flush() {
        for (Object h : handlers) {
        }
    }

    public static void sendWithExtras(String message, Map<String, Object> extras) {
        new Message(message, extras);

        flush();
    }

    public static void send(String message) {
        new Message(message);

        flush();
    }
}
