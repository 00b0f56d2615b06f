// Stand-in for jPCT-AE's Texture (no registry serves jPCT-AE): nothing is uploaded; the bitmap's size and a
// copy of its pixels are kept (the caller recycles the bitmap right after).
package com.threed.jpct;

import android.graphics.Bitmap;

public class Texture {
    private final int width, height;
    private final int[] pixels;

    public Texture(Bitmap bitmap, boolean alpha) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** No-op: there is no upload after which the pixels could be dropped. */
    public void keepPixelData(boolean keep) {
    }

    /** No-op: nothing is uploaded, so there are no mipmaps. */
    public static void defaultToMipmapping(boolean mipmap) {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** ARGB pixels, row by row. */
    public int[] getPixels() {
        return pixels;
    }
}
