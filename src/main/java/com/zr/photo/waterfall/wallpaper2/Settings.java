package com.zr.photo.waterfall.wallpaper2;

import java.util.ArrayList;

public class Settings {
    public int columns;
    public float cellSize;
    public long switchIntervalMs;
    public int currentIndex;
    public boolean enabled;
    public float minOffset;
    public float maxOffset;
    public int photosPerPage;
    public boolean shuffle;
    public ArrayList<String> photoPaths;

    /**
     * Defaults: a 2000 ms (2 s) switch interval, offsets from -1.5 to 1.5, and an empty, non-null
     * path list.
     */
    public Settings() {
        columns = 4;
        cellSize = 256.0f;
        switchIntervalMs = 2000;
        currentIndex = 0;
        enabled = true;
        minOffset = -1.5f;
        maxOffset = 1.5f;
        photosPerPage = 5;
        shuffle = true;
        photoPaths = new ArrayList<String>();
    }
}
