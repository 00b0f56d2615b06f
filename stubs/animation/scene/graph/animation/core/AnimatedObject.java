// Replacement for the keyframe animation library scene.graph.animation.core (no registry serves it): an
// object played along a track. Positions are absolute when fixed, else added to where the object stood
// when it started playing; rotations are applied after the rotation it had then.
package scene.graph.animation.core;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

public class AnimatedObject {
    private final Object3D object;
    private Track track;
    private boolean fixed, loop, playing;
    private int time;
    private SimpleVector startPosition;
    private float[] startRotation;

    public AnimatedObject(Object3D object) {
        this.object = object;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public Object3D getObject() {
        return object;
    }

    public void addTo(World world) {
        world.addObject(object);
    }

    public void play(int startTime, boolean loop) {
        time = startTime;
        this.loop = loop;
        playing = true;
        startPosition = object.getTranslation();
        startRotation = object.getRotationMatrix();
    }

    /** A copy with a clone of the object, standing where this one stood when it started playing. */
    AnimatedObject copy() {
        AnimatedObject c = new AnimatedObject(object.cloneObject());
        if (startPosition != null) {
            c.object.setRotationMatrix(startRotation);
            c.object.clearTranslation();
            c.object.translate(startPosition);
        }
        c.track = track;
        c.fixed = fixed;
        return c;
    }

    /** Advances by ms (looping at the track's end, or stopping there) and applies the track. */
    void update(int ms) {
        if (!playing || track == null) {
            return;
        }
        int length = track.length();
        time += ms;
        if (time >= length) {
            if (loop && length > 0) {
                time %= length;
            } else {
                time = length;
                playing = false;
            }
        }
        float[] p = Track.sample(track.points, time);
        if (p != null) {
            object.clearTranslation();
            if (!fixed) {
                object.translate(startPosition);
            }
            object.translate(p[0], p[1], p[2]);
        }
        float[] v = Track.sample(track.values, time);
        if (v != null) {
            object.setTransparency((int) v[3]);
        }
        float[] r = Track.sample(track.keys, time);
        if (r != null) {
            object.setRotationMatrix(startRotation);
            object.rotateAxis(new SimpleVector(r[1], r[2], r[3]), r[0]);
        }
    }
}
