/*
 * Plain mutable holder for a width and height; both default to zero.
 */
package com.zr.photo.waterfall.wallpaper2;

public class ImageSize {
	public int width;
	public int height;
}
