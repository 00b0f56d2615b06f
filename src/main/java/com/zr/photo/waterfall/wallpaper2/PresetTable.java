package com.zr.photo.waterfall.wallpaper2;

public class PresetTable {
	public static int fadeTime = 1000;
	/**
	 * Computed once when the class loads: 64 / 1000 = 0.064. Changing fadeTime later does not
	 * update it.
	 */
	public static final float fadeStep =  64.0f / fadeTime;
	public static final int[] qualities = new int[]{128, 256, 512};
	public static final int[] butterflyCounts = new int[]{3, 6, 10, 15, 20};
	public static final float[] scales = new float[]{2.0f};
}
