package com.zr.photo.waterfall.wallpaper2;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

public class Sprite {
	public int elapsed;
	public String textureName;
	public Object3D plane;
	public SimpleVector position;
	public SimpleVector flightStart;
	public int state;

	public float tiltAngle;
	public float phase;
	public float spinSpeed;
	public float driftX;
	public float yOffset;
	public float fallSpeed;

	/**
	 * plane and textureName stay null until assigned. position and flightStart start as new vectors.
	 */
	public Sprite() {
		state = 0;
		position = new SimpleVector();
		flightStart = new SimpleVector();
	}
}
