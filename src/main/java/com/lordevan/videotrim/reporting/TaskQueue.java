/*
 * A static pending list with two methods that walk it; AppStorage calls processAll when it cannot
 * read the app name.
 */
package com.lordevan.videotrim.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * Reporting queue tasks
 */
public final class TaskQueue {

    private static List<Object> pending = new ArrayList<>();

    public static void processAll() {
        for (Object v : pending) {
        }
    }

    public static void drainAll() {
        for (Object v : pending) {
        }
    }
}
