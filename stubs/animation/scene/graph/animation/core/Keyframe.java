// Replacement for the keyframe animation library scene.graph.animation.core (no registry serves it): a key.
package scene.graph.animation.core;

public class Keyframe {
    /** How the key is reached from the one before: 0 jump (at its time), 1 linear, 3 ease in and out. */
    public int type;
    /** ms from the track's start */
    public int time;
    public float[] values;
}
