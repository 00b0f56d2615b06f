// Stand-in for jPCT-AE's World (no registry serves jPCT-AE): keeps objects, lights and the camera, runs the
// render hooks, tells the frame buffer what it shows and casts picking rays for real.
package com.threed.jpct;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class World {
    private final CopyOnWriteArrayList<Object3D> objects = new CopyOnWriteArrayList<>();
    final List<Light> lights = new CopyOnWriteArrayList<>();
    private final Camera camera = new Camera();
    private final int[] ambient = new int[3];

    public void addObject(Object3D o) {
        objects.addIfAbsent(o);
    }

    public void removeObject(Object3D o) {
        objects.remove(o);
    }

    public void removeAll() {
        objects.clear();
        lights.clear();
    }

    public void setAmbientLight(int r, int g, int b) {
        ambient[0] = r;
        ambient[1] = g;
        ambient[2] = b;
    }

    public Camera getCamera() {
        return camera;
    }

    /** A copy of the world's objects. */
    public List<Object3D> getObjects() {
        return List.copyOf(objects);
    }

    /** Runs each object's render hook around the object, as a renderer would. */
    public void renderScene(FrameBuffer buffer) {
        int id = 0;
        for (Object3D o : objects) {
            IRenderHook h = o.hook;
            if (o.coords != null && h != null) {
                h.setCurrentObject3D(o);
                h.setCurrentShader(o.shader);
                // Each hook runs once per object, and repeatRendering and setTransparency are
                // never called, whereas jPCT-AE renders the object again while repeatRendering
                // answers true.
                h.beforeRendering(id);
                h.afterRendering(id);
            }
            id++;
        }
    }

    /** Hands the buffer each object in front of the camera: texture, centre on the screen, transparency. */
    public void draw(FrameBuffer buffer) {
        for (Object3D o : objects) {
            if (o.coords == null) {
                continue;
            }
            float[] s = camera.project(o.getTransformedCenter(), buffer);
            if (s != null) {
                buffer.show(new FrameBuffer.Shown(o, o.texture, s[0], s[1], o.transparency));
            }
        }
    }

    /** {distance (Float), Object3D} of the nearest collidable object the ray hits within maxDistance, or null. */
    public Object[] calcMinDistanceAndObject3D(SimpleVector from, SimpleVector direction, float maxDistance) {
        SimpleVector d = direction.normalize();
        Object[] best = null;
        for (Object3D o : objects) {
            if (o.collisionMode != Object3D.COLLISION_CHECK_OTHERS) {
                continue;
            }
            float t = hit(o, from, d);
            if (t >= 0 && t <= maxDistance && (best == null || t < (Float) best[0])) {
                best = new Object[] {t, o};
            }
        }
        return best;
    }

    // Nearest hit of the ray on the object's world-space triangles (both faces), or -1 (Moeller-Trumbore).
    private static float hit(Object3D o, SimpleVector from, SimpleVector d) {
        float[] w = o.worldCoords();
        int[] ix = o.indices;
        float best = -1;
        if (w == null || ix == null) {
            return best;
        }
        for (int i = 0; i + 2 < ix.length; i += 3) {
            SimpleVector a = vertex(w, ix[i]), e1 = vertex(w, ix[i + 1]).calcSub(a), e2 = vertex(w, ix[i + 2]).calcSub(a);
            SimpleVector p = SimpleVector.cross(d, e2);
            float det = SimpleVector.dot(e1, p);
            if (Math.abs(det) < 1e-9f) {
                continue;
            }
            SimpleVector s = from.calcSub(a), q = SimpleVector.cross(s, e1);
            float u = SimpleVector.dot(s, p) / det, v = SimpleVector.dot(d, q) / det, t = SimpleVector.dot(e2, q) / det;
            if (u >= 0 && v >= 0 && u + v <= 1 && t >= 0 && (best < 0 || t < best)) {
                best = t;
            }
        }
        return best;
    }

    private static SimpleVector vertex(float[] w, int i) {
        return new SimpleVector(w[i * 3], w[i * 3 + 1], w[i * 3 + 2]);
    }
}
