// Stand-in for jPCT-AE's FrameBuffer (no registry serves jPCT-AE): draws nothing; World.draw hands it what
// the frame shows, and display() publishes that as the last frame, which any thread may read.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class FrameBuffer {
    /** An object as the frame shows it: its texture, its centre's screen position and its transparency. */
    public record Shown(Object3D object, String texture, float x, float y, int transparency) {
    }

    private final int width, height;
    private List<Shown> frame = new ArrayList<>();
    private volatile List<Shown> last = List.of();

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clear() {
        frame = new ArrayList<>();
    }

    void show(Shown s) {
        frame.add(s);
    }

    public void display() {
        last = List.copyOf(frame);
    }

    public void dispose() {
        freeMemory();
    }

    public void freeMemory() {
        frame = new ArrayList<>();
        last = List.of();
    }

    /** What the last displayed frame showed (an unmodifiable list). */
    public List<Shown> getLastFrame() {
        return last;
    }
}
