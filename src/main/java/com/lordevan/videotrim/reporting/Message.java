/*
 * A named report with a map of extra values.
 */
package com.lordevan.videotrim.reporting;

import java.util.HashMap;
import java.util.Map;

/**
 * Reporting message
 */
public final class Message {

    public String name;
    /**
     * Starts as an empty map, so extras is not null after either constructor.
     */
    public Map<String, Object> extras = new HashMap<>();

    public Message(String name) {
        this.name = name;
    }

    public Message(String name, Map<String, Object> extras) {
        this.name = name;
        // A null map keeps the empty default; a non-null map is stored by reference, so later
        // changes by the caller show through.
        if (extras != null) {
            this.extras = extras;
        }
    }
}
