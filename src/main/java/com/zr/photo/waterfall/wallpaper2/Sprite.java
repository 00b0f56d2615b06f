package com.zr.photo.waterfall.wallpaper2;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

public class Sprite {
	public int id;
	public String name;
	public Object3D mesh;
	public SimpleVector position;
	public SimpleVector velocity;
	public int loadState;

	public float angleX;
	public float angleY;
	public float angleZ;
	public float scaleX;
	public float scaleY;
	public float scaleZ;

	/**
	 * mesh and name stay null until assigned. position and velocity start as new vectors.
	 */
	public Sprite() {
		loadState = 0;
		position = new SimpleVector();
		velocity = new SimpleVector();
	}
}
