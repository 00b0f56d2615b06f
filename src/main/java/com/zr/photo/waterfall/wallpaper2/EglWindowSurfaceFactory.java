/*
 * Creates and destroys the window surface that EglHelper draws to. The default factory passes the
 * wallpaper's SurfaceHolder straight to EGL. A failed create is reported only through EGL's return
 * value, while a failed destroy throws with the EGL error name.
 */
package com.zr.photo.waterfall.wallpaper2;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates and destroys the EGL window surface.
 */
interface EglWindowSurfaceFactory {
    /** nativeWindow is the wallpaper's SurfaceHolder. */
    EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

    void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);

    /** Plain eglCreateWindowSurface / eglDestroySurface. */
    class DefaultWindowSurfaceFactory implements EglWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                                              Object nativeWindow) {
            // A null attribute list takes EGL's default surface attributes. On failure
            // EGL_NO_SURFACE comes back, which EglHelper.createSurface turns into an exception.
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            // EglHelper.destroySurface unbinds the surface and clears its own field before this
            // call, so a throw here still leaves the helper with no surface.
            if (!egl.eglDestroySurface(display, surface)) {
                throw new RuntimeException("eglDestroySurface failed: " + EglHelper.errorName(egl));
            }
        }
    }
}
