package com.zr.photo.waterfall.wallpaper2;

import java.util.ArrayList;

public class Settings {
    public int butterflyCount;
    public float imageSize;
    public long spawnDelay;
    public int scaleIndex;
    public boolean borderEnabled;
    public float minX;
    public float maxX;
    public int spriteCount;
    public boolean allFolders;
    public ArrayList<String> folders;

    /**
     * Defaults: a 2000 ms (2 s) spawn delay, x bounds from -1.5 to 1.5, and an empty, non-null
     * folder list.
     */
    public Settings() {
        butterflyCount = 4;
        imageSize = 256.0f;
        spawnDelay = 2000;
        scaleIndex = 0;
        borderEnabled = true;
        minX = -1.5f;
        maxX = 1.5f;
        spriteCount = 5;
        allFolders = true;
        folders = new ArrayList<String>();
    }
}
