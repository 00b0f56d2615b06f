// Stand-in for jPCT-AE's Camera (no registry serves jPCT-AE): position, orientation and field of view, and
// the one projection that serves both World.draw's screen positions and Interact2D's picking rays.
// World axes: x right, y down, z into the screen. The camera looks along its own +z, its +x is the screen's
// right and its +y the screen's down. The FOV is the width of the view at distance 1.
package com.threed.jpct;

public class Camera {
    private final SimpleVector position = new SimpleVector();
    private SimpleVector right = new SimpleVector(1, 0, 0), down = new SimpleVector(0, 1, 0), dir = new SimpleVector(0, 0, 1);
    private float fov = 1.25f, fovMin = 0, fovMax = Float.MAX_VALUE;

    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }

    /** A new vector each call. */
    public SimpleVector getPosition() {
        return new SimpleVector(position.x, position.y, position.z);
    }

    public void lookAt(SimpleVector target) {
        dir = target.calcSub(position).normalize();
        right = SimpleVector.cross(new SimpleVector(0, 1, 0), dir).normalize();
        down = SimpleVector.cross(dir, right);
    }

    public void setFOVLimits(float min, float max) {
        fovMin = min;
        fovMax = max;
    }

    public void setFOV(float fov) {
        this.fov = Math.max(fovMin, Math.min(fovMax, fov));
    }

    // pixels per unit at distance 1
    private float scale(FrameBuffer fb) {
        return fb.getWidth() / fov;
    }

    /** Screen {x, y} of a world-space point, or null if it is not in front of the camera. */
    float[] project(SimpleVector p, FrameBuffer fb) {
        SimpleVector v = p.calcSub(position);
        float z = SimpleVector.dot(v, dir);
        if (z <= 1e-4f) {
            return null;
        }
        float s = scale(fb) / z;
        return new float[] {fb.getWidth() / 2f + SimpleVector.dot(v, right) * s, fb.getHeight() / 2f + SimpleVector.dot(v, down) * s};
    }

    SimpleVector reproject(FrameBuffer fb, float x, float y) {
        float s = scale(fb), dx = (x - fb.getWidth() / 2f) / s, dy = (y - fb.getHeight() / 2f) / s;
        return new SimpleVector(right.x * dx + down.x * dy + dir.x, right.y * dx + down.y * dy + dir.y, right.z * dx + down.z * dy + dir.z);
    }
}
