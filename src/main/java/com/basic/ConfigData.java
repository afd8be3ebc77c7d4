package com.basic;

/**
 * Holds parsed settings. The index fields default to -1, and the strings default to empty rather
 * than null.
 */
public final class ConfigData {
    public byte versionMajor;
    public byte versionMinor;
    public byte mode;
    public byte level;
    public byte stage;
    public byte startIndex = -1;
    public byte endIndex = -1;
    public byte[] rowData;
    public byte[] colData;
    public byte[] cellData;
    public byte[] flagsA;
    public byte[] flagsB;
    public byte[] flagsC;
    public String[] labels;
    public String title = "";
    public String author = "";
    public String description = "";
    public String url = "";
    public String[] names;
    public String extra = "";
    public String tag = "";
    public boolean loaded;

    public ConfigData() {
    }
}
