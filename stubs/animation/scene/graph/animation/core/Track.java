// Replacement for the keyframe animation library scene.graph.animation.core (no registry serves it):
// three lists of keys, each added in time order: positions (x, y, z), values (the 4th is the
// transparency) and rotations (angle, then the axis x, y, z).
package scene.graph.animation.core;

import java.util.ArrayList;
import java.util.List;

public class Track {
    final List<Keyframe> points = new ArrayList<>(), values = new ArrayList<>(), keys = new ArrayList<>();

    public void addPoint(Keyframe k) {
        points.add(k);
    }

    public void addValue(Keyframe k) {
        values.add(k);
    }

    public void addKey(Keyframe k) {
        keys.add(k);
    }

    /** The time of the last key. */
    int length() {
        int l = 0;
        for (List<Keyframe> ks : List.of(points, values, keys)) {
            if (!ks.isEmpty()) {
                l = Math.max(l, ks.get(ks.size() - 1).time);
            }
        }
        return l;
    }

    /** The keys' values at time t, or null without keys. */
    static float[] sample(List<Keyframe> ks, float t) {
        if (ks.isEmpty()) {
            return null;
        }
        Keyframe a = ks.get(0);
        for (Keyframe b : ks) {
            if (t < b.time) {
                if (b == a || b.type == 0) {
                    return a.values;
                }
                float f = (t - a.time) / (b.time - a.time);
                if (b.type == 3) {
                    f = f * f * (3 - 2 * f);
                }
                float[] v = new float[a.values.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = a.values[i] + (b.values[i] - a.values[i]) * f;
                }
                return v;
            }
            a = b;
        }
        return a.values;
    }
}
