// Stand-in for jPCT-AE's Object3D (no registry serves jPCT-AE): keeps a mesh, how it is to be drawn and its
// transform. World position of a vertex v: parent's transform of (R (v - pivot) + pivot + translation).
// Rotations turn so that rotateX(-PI/2) takes +z to -y (a z-up model stands up in the y-down world).
package com.threed.jpct;

public class Object3D implements Cloneable {
    public static final int TRANSPARENCY_MODE_DEFAULT = 0, TRANSPARENCY_MODE_ADD = 1;
    public static final int LIGHTING_ALL_ENABLED = 0, LIGHTING_NO_LIGHTS = 1;
    public static final int COLLISION_CHECK_NONE = 0, COLLISION_CHECK_OTHERS = 1;

    float[] coords, uvs;
    int[] indices;
    String name, texture;
    GLSLShader shader;
    IRenderHook hook;
    int transparency = -1, transparencyMode = TRANSPARENCY_MODE_DEFAULT, lighting = LIGHTING_ALL_ENABLED;
    int collisionMode = COLLISION_CHECK_NONE;
    boolean culling = true;
    private float[] rot = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private SimpleVector pivot = new SimpleVector(), translation = new SimpleVector();
    private Object3D parent;

    /** Triangles from x, y, z per vertex, u, v per vertex and three vertex indices per triangle. */
    public Object3D(float[] coords, float[] uvs, int[] indices, int textureId) {
        this.coords = coords;
        this.uvs = uvs;
        this.indices = indices;
        texture = TextureManager.getInstance().getNameOfTextureID(textureId);
    }

    /** An object without a mesh, to group others under. */
    public static Object3D createDummyObj() {
        return new Object3D(null, null, null, -1);
    }

    /** Puts the rotation pivot at the mesh's centre. */
    public void build() {
        // Only the pivot is set here; jPCT-AE's build also computes the object's bounding box and
        // normals.
        pivot = center();
    }

    /** A copy (sharing the mesh) with the same look and transform, without parent. */
    public Object3D cloneObject() {
        try {
            Object3D c = (Object3D) clone();
            c.rot = rot.clone();
            c.pivot = copy(pivot);
            c.translation = copy(translation);
            c.parent = null;
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setTexture(String name) {
        texture = name;
    }

    public void setTexture(TextureInfo info) {
        texture = TextureManager.getInstance().getNameOfTextureID(info.layers.get(0)[0]);
    }

    public void setShader(GLSLShader shader) {
        this.shader = shader;
    }

    public GLSLShader getShader() {
        return shader;
    }

    public void setRenderHook(IRenderHook hook) {
        this.hook = hook;
    }

    /** -1: opaque. */
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparencyMode(int mode) {
        transparencyMode = mode;
    }

    /**
     * Only stored: nothing in this stub reads the lighting mode, while jPCT-AE lights the object
     * by it.
     */
    public void setLighting(int mode) {
        lighting = mode;
    }

    /**
     * Only stored: nothing in this stub reads it, while jPCT-AE skips back faces when drawing with
     * culling on.
     */
    public void setCulling(boolean culling) {
        this.culling = culling;
    }

    public void setCollisionMode(int mode) {
        collisionMode = mode;
    }

    public void setRotationPivot(SimpleVector p) {
        pivot = copy(p);
    }

    public void rotateX(float angle) {
        rotateAxis(new SimpleVector(1, 0, 0), angle);
    }

    public void rotateY(float angle) {
        rotateAxis(new SimpleVector(0, 1, 0), angle);
    }

    /** Adds a rotation by angle about the axis (in the parent's frame) after the current one. */
    public void rotateAxis(SimpleVector axis, float angle) {
        SimpleVector u = axis.normalize();
        float c = (float) Math.cos(angle), s = (float) -Math.sin(angle), t = 1 - c;
        float[] m = {
            c + u.x * u.x * t, u.x * u.y * t - u.z * s, u.x * u.z * t + u.y * s,
            u.y * u.x * t + u.z * s, c + u.y * u.y * t, u.y * u.z * t - u.x * s,
            u.z * u.x * t - u.y * s, u.z * u.y * t + u.x * s, c + u.z * u.z * t};
        float[] r = rot, n = new float[9];
        for (int i = 0; i < 9; i++) {
            int row = i / 3 * 3, col = i % 3;
            n[i] = m[row] * r[col] + m[row + 1] * r[3 + col] + m[row + 2] * r[6 + col];
        }
        rot = n;
    }

    public void clearRotation() {
        rot = new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    /** The rotation as a row-major 3x3 matrix (a copy). */
    public float[] getRotationMatrix() {
        return rot.clone();
    }

    public void setRotationMatrix(float[] m) {
        rot = m.clone();
    }

    public void translate(float x, float y, float z) {
        translation = new SimpleVector(translation.x + x, translation.y + y, translation.z + z);
    }

    public void translate(SimpleVector v) {
        translate(v.x, v.y, v.z);
    }

    public void clearTranslation() {
        translation = new SimpleVector();
    }

    /** The object's own translation (a copy). */
    public SimpleVector getTranslation() {
        return copy(translation);
    }

    /** The child follows this object's rotation and translation. */
    public void addChild(Object3D child) {
        child.parent = this;
    }

    /** Frees the mesh. */
    public void clearObject() {
        coords = null;
        uvs = null;
        indices = null;
    }

    public String getName() {
        return name;
    }

    /** The world-space position of the mesh's centre (of the origin for a dummy). */
    public SimpleVector getTransformedCenter() {
        SimpleVector c = center();
        return toWorld(c.x, c.y, c.z);
    }

    /** The mesh's vertices in world space, or null without a mesh. */
    float[] worldCoords() {
        float[] c = coords;
        if (c == null) {
            return null;
        }
        float[] w = new float[c.length];
        for (int i = 0; i + 2 < c.length; i += 3) {
            SimpleVector v = toWorld(c[i], c[i + 1], c[i + 2]);
            w[i] = v.x;
            w[i + 1] = v.y;
            w[i + 2] = v.z;
        }
        return w;
    }

    private SimpleVector toWorld(float x, float y, float z) {
        float[] r = rot;
        SimpleVector p = pivot, t = translation;
        x -= p.x;
        y -= p.y;
        z -= p.z;
        float wx = r[0] * x + r[1] * y + r[2] * z + p.x + t.x;
        float wy = r[3] * x + r[4] * y + r[5] * z + p.y + t.y;
        float wz = r[6] * x + r[7] * y + r[8] * z + p.z + t.z;
        return parent == null ? new SimpleVector(wx, wy, wz) : parent.toWorld(wx, wy, wz);
    }

    private SimpleVector center() {
        float[] c = coords;
        SimpleVector m = new SimpleVector();
        if (c == null || c.length < 3) {
            return m;
        }
        for (int i = 0; i + 2 < c.length; i += 3) {
            m.add(new SimpleVector(c[i], c[i + 1], c[i + 2]));
        }
        float n = c.length / 3;
        return new SimpleVector(m.x / n, m.y / n, m.z / n);
    }

    private static SimpleVector copy(SimpleVector v) {
        return new SimpleVector(v.x, v.y, v.z);
    }
}
