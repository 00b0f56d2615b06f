/*
 * Single-method hook that maps one GL object to another GL object.
 */
package com.zr.photo.waterfall.wallpaper2;

import javax.microedition.khronos.opengles.GL;

/**
 * GL 对象包装器接口。
 */
interface GLWrapper {
    GL wrap(GL gl);
}
