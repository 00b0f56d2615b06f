package com.zr.photo.waterfall.wallpaper2;

import com.threed.jpct.Object3D;

import scene.graph.animation.core.ObjectGroup;

public class Butterfly {
	public float phase;
	public float speed;

	private final ObjectGroup group;

	/**
	 * group is the butterfly's copy of the wing animation; its root carries the wings.
	 */
	public Butterfly(ObjectGroup group) {
		this.group = group;
	}

	/**
	 * Places the group's root, wings and all, at x, y, z; the position replaces the previous one.
	 */
	public void setOffset(float x, float y, float z) {
		Object3D root = group.getRoot();
		// Clearing first makes the position absolute, where translate alone would add to the
		// previous offset.
		root.clearTranslation();
		root.translate(x, y, z);
	}

	public ObjectGroup getGroup() {
		return group;
	}
}
