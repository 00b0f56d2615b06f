/*
 * Builds a flat rectangle centred on the origin at z = 0 from two triangles, with UVs covering the
 * whole texture; width 2 and height 1 give corners at x ±1, y ±0.5.
 */
package com.zr.photo.waterfall.wallpaper2;

import com.threed.jpct.Object3D;

public class PlaneFactory {

	public static Object3D createPlane(float width, float height, int texId) {
	    float hw = width / 2f;
	    float hh = height / 2f;

	    float[] vertices = new float[] {
	            -hw,  hh, 0,  // 左上
	             hw,  hh, 0,  // 右上
	             hw, -hh, 0,  // 右下
	            -hw, -hh, 0,  // 左下
	    };

	    float[] uvs = new float[] {
	            0, 1,
	            1, 1,
	            1, 0,
	            0, 0,
	    };

	    int[] indices = new int[] { 0, 1, 2,  0, 2, 3 };

	    return new Object3D(vertices, uvs, indices, texId);
	}
}
