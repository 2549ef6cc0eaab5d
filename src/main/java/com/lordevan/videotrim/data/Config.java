/*
 * Two public boolean flags, banner and interstitial, carried as entries of a ConfigData list.
 */
package com.lordevan.videotrim.data;

public class Config {
    public boolean banner;
    public boolean interstitial;
}
