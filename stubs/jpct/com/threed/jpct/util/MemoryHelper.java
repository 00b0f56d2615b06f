// Stand-in for jPCT-AE's util.MemoryHelper (no registry serves jPCT-AE).
package com.threed.jpct.util;

public class MemoryHelper {
    public static void compact() {
        System.gc();
    }
}
