package com.zr.photo.waterfall.wallpaper2;

public class PresetTable {
	public static int unitScale = 1000;
	/**
	 * Computed once when the class loads: 64 / 1000 = 0.064. Changing unitScale later does not
	 * update it.
	 */
	public static final float pixelsPerUnit =  64.0f / unitScale;
	public static final int[] textureSizes = new int[]{128, 256, 512};
	public static final int[] gridSizes = new int[]{3, 6, 10, 15, 20};
	public static final float[] defaultZoom = new float[]{2.0f};
}
