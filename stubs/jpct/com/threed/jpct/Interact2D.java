// Stand-in for jPCT-AE's Interact2D (no registry serves jPCT-AE): screen point to world-space direction.
package com.threed.jpct;

public class Interact2D {
    /** The world-space direction (not normalized) from the camera through pixel (x, y). */
    public static SimpleVector reproject2D3DWS(Camera camera, FrameBuffer buffer, int x, int y) {
        return camera.reproject(buffer, x, y);
    }
}
