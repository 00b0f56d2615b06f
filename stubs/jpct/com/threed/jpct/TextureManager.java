// Stand-in for jPCT-AE's TextureManager (no registry serves jPCT-AE): the one map of texture names to
// textures; a texture's id is its index in the order the names were added.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextureManager {
    private static final TextureManager INSTANCE = new TextureManager();

    private final List<String> names = new ArrayList<>();
    private final Map<String, Texture> textures = new HashMap<>();
    // A private lock, not this instance's monitor: the engine holds the instance's monitor while it
    // waits for the sprite lock, which the loader thread holds while it replaces a texture.
    private final Object lock = new Object();

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    /** Adds a placeholder under the name (getTexture answers null until a texture replaces it). */
    public void addTexture(String name) {
        replaceTexture(name, null);
    }

    public void addTexture(String name, Texture texture) {
        replaceTexture(name, texture);
    }

    public void replaceTexture(String name, Texture texture) {
        synchronized (lock) {
            if (!textures.containsKey(name)) {
                names.add(name);
            }
            textures.put(name, texture);
        }
    }

    public boolean containsTexture(String name) {
        synchronized (lock) {
            return textures.containsKey(name);
        }
    }

    /** The texture's id, or -1 if no texture has that name. */
    public int getTextureID(String name) {
        synchronized (lock) {
            return names.indexOf(name);
        }
    }

    /** The name of the texture with that id, or null. */
    public String getNameOfTextureID(int id) {
        synchronized (lock) {
            return id >= 0 && id < names.size() ? names.get(id) : null;
        }
    }

    public Texture getTexture(String name) {
        synchronized (lock) {
            return textures.get(name);
        }
    }

    public void flush() {
        synchronized (lock) {
            names.clear();
            textures.clear();
        }
    }
}
