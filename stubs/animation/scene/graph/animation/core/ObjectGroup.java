// Replacement for the keyframe animation library scene.graph.animation.core (no registry serves it):
// animated objects hanging under one root object.
package scene.graph.animation.core;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

public class ObjectGroup {
    private Object3D root;
    private final List<AnimatedObject> animations = new ArrayList<>();
    private World world;

    /** The root; the animated objects' objects are its children. */
    public void setRoot(Object3D root) {
        this.root = root;
    }

    public Object3D getRoot() {
        return root;
    }

    public void addAnimation(AnimatedObject a) {
        animations.add(a);
    }

    /** Sets the root's rotation to angle about the axis. */
    public void setRotation(float angle, float x, float y, float z) {
        setRotation(angle, x, y, z, true);
    }

    /** Sets (replace) or adds to (not replace) the root's rotation. */
    public void setRotation(float angle, float x, float y, float z, boolean replace) {
        if (replace) {
            root.clearRotation();
        }
        root.rotateAxis(new SimpleVector(x, y, z), angle);
    }

    /** A new group of cloned objects under a cloned root, with the same tracks. */
    public ObjectGroup copy() {
        ObjectGroup g = new ObjectGroup();
        g.root = root.cloneObject();
        for (AnimatedObject a : animations) {
            AnimatedObject c = a.copy();
            g.root.addChild(c.getObject());
            g.animations.add(c);
        }
        return g;
    }

    public List<AnimatedObject> getObjects() {
        return animations;
    }

    public void addTo(World world) {
        this.world = world;
        world.addObject(root);
        for (AnimatedObject a : animations) {
            a.addTo(world);
        }
    }

    public void play(int startTime, boolean loop) {
        for (AnimatedObject a : animations) {
            a.play(startTime, loop);
        }
    }

    /** Moves the group's animations on by ms. */
    public void setTimeOffset(int ms) {
        update(ms);
    }

    /** Takes the objects out of the world they were added to and frees their meshes. */
    public void release() {
        for (AnimatedObject a : animations) {
            if (world != null) {
                world.removeObject(a.getObject());
            }
            a.getObject().clearObject();
        }
        if (world != null) {
            world.removeObject(root);
        }
    }

    void update(int ms) {
        for (AnimatedObject a : animations) {
            a.update(ms);
        }
    }
}
