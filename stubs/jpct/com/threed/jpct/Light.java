// Stand-in for jPCT-AE's Light (no registry serves jPCT-AE): a light kept by its world.
package com.threed.jpct;

public class Light {
    private final SimpleVector position = new SimpleVector();

    public Light(World world) {
        world.lights.add(this);
    }

    public void setPosition(SimpleVector p) {
        position.set(p);
    }
}
