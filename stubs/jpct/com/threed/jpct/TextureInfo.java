// Stand-in for jPCT-AE's TextureInfo (no registry serves jPCT-AE): a texture id with further layers (id, mode).
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class TextureInfo {
    final List<int[]> layers = new ArrayList<>();

    public TextureInfo(int id) {
        add(id, 0);
    }

    public void add(int id, int mode) {
        layers.add(new int[] {id, mode});
    }
}
