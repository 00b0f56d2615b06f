// Stand-in for jPCT-AE's SimpleVector (no registry serves jPCT-AE): a plain 3D vector.
package com.threed.jpct;

public class SimpleVector {
    public float x, y, z;

    public SimpleVector() {
    }

    public SimpleVector(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(SimpleVector v) {
        set(v.x, v.y, v.z);
    }

    public void add(SimpleVector v) {
        set(x + v.x, y + v.y, z + v.z);
    }

    /** A new vector: this minus v. */
    public SimpleVector calcSub(SimpleVector v) {
        return new SimpleVector(x - v.x, y - v.y, z - v.z);
    }

    /** A new vector of length 1 in this one's direction. */
    public SimpleVector normalize() {
        float l = (float) Math.sqrt(dot(this, this));
        return new SimpleVector(x / l, y / l, z / l);
    }

    static float dot(SimpleVector a, SimpleVector b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    static SimpleVector cross(SimpleVector a, SimpleVector b) {
        return new SimpleVector(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
