/*
 * Holds one private enabled flag, which is false from construction.
 */
package com.lordevan.videotrim.reporting;

/**
 * Reporting state
 */
public final class State {

    private boolean enabled = false;
}
