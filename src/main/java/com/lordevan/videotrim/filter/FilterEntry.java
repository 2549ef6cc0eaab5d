/*
 * One lookup-filter choice: display name, lookup image asset path and numeric id; toString returns
 * the name for list display.
 */
package com.lordevan.videotrim.filter;

public final class FilterEntry {
    public String assetPath;
    public int filterId;
    public String name;

    public FilterEntry(String name, String assetPath, int filterId) {
        this.name = name;
        this.assetPath = assetPath;
        this.filterId = filterId;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
