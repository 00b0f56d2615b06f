// Stand-in for jPCT-AE's Config (no registry serves jPCT-AE): the one setting the code writes.
package com.threed.jpct;

public class Config {
    /** Multiplier from an object's transparency value to its alpha. */
    public static float glTransparencyMul = 0.06f;
}
