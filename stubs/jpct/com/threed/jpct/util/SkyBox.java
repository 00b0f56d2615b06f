// Stand-in for jPCT-AE's util.SkyBox (no registry serves jPCT-AE): the backdrop; without a GPU there is
// nothing to draw and it puts nothing in the frame.
package com.threed.jpct.util;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.World;

public class SkyBox {
    public SkyBox(String t1, String t2, String t3, String t4, String t5, String t6, float size) {
    }

    public void render(World world, FrameBuffer buffer) {
    }
}
