// Replacement for the keyframe animation library scene.graph.animation.core (no registry serves it): the
// animations that update() advances.
package scene.graph.animation.core;

import java.util.ArrayList;
import java.util.List;

public class SceneGraph {
    private final List<AnimatedObject> objects = new ArrayList<>();
    private final List<ObjectGroup> groups = new ArrayList<>();

    public void add(AnimatedObject a) {
        objects.add(a);
    }

    public void add(ObjectGroup g) {
        groups.add(g);
    }

    public void clear() {
        objects.clear();
        groups.clear();
    }

    /** Advances every playing animation, held directly or through a group, by ms. */
    public void update(int ms) {
        for (AnimatedObject a : objects) {
            a.update(ms);
        }
        for (ObjectGroup g : groups) {
            g.update(ms);
        }
    }
}
