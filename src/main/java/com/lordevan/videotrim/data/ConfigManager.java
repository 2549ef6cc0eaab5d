/*
 * Keeps one ConfigData in a static field shared by all callers and hands out the first Config
 * entry from it, or null when there is none.
 */
package com.lordevan.videotrim.data;

public class ConfigManager {
    private static ConfigData config;

    public static void setConfigData(ConfigData configData) {
        config = configData;
    }

    public static Config getConfig() {
        // A config that was never set, a null list and an empty list all give null, so callers
        // must check the result.
        if (config == null || config.data == null || config.data.size() <= 0) return null;
        return config.data.get(0);
    }
}
