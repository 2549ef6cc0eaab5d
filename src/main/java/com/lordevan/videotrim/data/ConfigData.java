/*
 * A list of Config entries plus an offset; ConfigManager reads only the first entry of the list.
 */
package com.lordevan.videotrim.data;

import java.util.ArrayList;

/**
 * Ad config
 */
public class ConfigData {
    public ArrayList<Config> data;
    public int offset;
}
