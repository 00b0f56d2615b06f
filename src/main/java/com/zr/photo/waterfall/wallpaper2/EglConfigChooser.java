/*
 * Chooses the EGL frame buffer config for an OpenGL ES 2 context. ComponentSizeChooser asks EGL
 * for every config that meets its sizes as minimums, then keeps the first whose colour sizes match
 * exactly and whose depth and stencil reach the minimums. A failed EGL query or no match throws,
 * so chooseConfig never returns null.
 */
package com.zr.photo.waterfall.wallpaper2;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL frame buffer configuration.
 */
interface EglConfigChooser {
    /** Returns the chosen config; throws when the display offers none that fits. */
    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);

    /**
     * Chooses an OpenGL ES 2 config with exactly the given red/green/blue/alpha sizes and at
     * least the given depth and stencil sizes.
     */
    class ComponentSizeChooser implements EglConfigChooser {
        private static final int EGL_OPENGL_ES2_BIT = 4;

        private final int red;
        private final int green;
        private final int blue;
        private final int alpha;
        private final int depth;
        private final int stencil;

        ComponentSizeChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.depth = depth;
            this.stencil = stencil;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // EGL matches sizes as minimums, so it is asked for every candidate and the exact
            // colour sizes are checked below.
            int[] spec = {
                EGL10.EGL_RED_SIZE, red,
                EGL10.EGL_GREEN_SIZE, green,
                EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };
            int[] count = new int[1];
            // The first call passes a null array only to learn how many configs qualify; count[0]
            // receives that number.
            if (!egl.eglChooseConfig(display, spec, null, 0, count)) {
                throw new RuntimeException("eglChooseConfig failed: " + EglHelper.errorName(egl));
            }
            EGLConfig[] configs = new EGLConfig[count[0]];
            // When nothing qualifies the second call is skipped, the loop below has nothing to
            // check, and the method ends in the IllegalArgumentException.
            if (count[0] > 0 && !egl.eglChooseConfig(display, spec, configs, configs.length, count)) {
                throw new RuntimeException("eglChooseConfig failed: " + EglHelper.errorName(egl));
            }
            // The first match in EGL's order wins. For example, with the engine's default 5/6/5/0
            // and depth 16, an 8/8/8/8 config passes EGL's minimum test but fails the exact red
            // check here.
            for (EGLConfig config : configs) {
                if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth
                        && attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil
                        && attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
                        && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
                        && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
                        && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
                    return config;
                }
            }
            throw new IllegalArgumentException("No EGL config with RGBA " + red + "/" + green + "/"
                    + blue + "/" + alpha + ", depth " + depth + ", stencil " + stencil);
        }

        /**
         * An attribute that cannot be read counts as 0, so such a config fails any exact size or
         * minimum above zero.
         */
        private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
            int[] value = new int[1];
            return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
        }
    }
}
