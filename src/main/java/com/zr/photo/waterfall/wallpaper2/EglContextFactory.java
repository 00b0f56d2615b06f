/*
 * Creates and destroys the EGL rendering context. Gles2ContextFactory asks for client version 2
 * and shares no objects with another context. It reports a failed create through EGL's return
 * value, but throws on a failed destroy.
 */
package com.zr.photo.waterfall.wallpaper2;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates and destroys the EGL rendering context.
 */
interface EglContextFactory {
    EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);

    void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);

    /** Creates an OpenGL ES 2.0 context, which the GLSL shaders need. */
    class Gles2ContextFactory implements EglContextFactory {
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            // The attribute list holds key/value pairs ended by EGL_NONE. Version 2 is what the
            // GLSL shaders need.
            int[] attribs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            // On failure EGL returns EGL_NO_CONTEXT without throwing; EglHelper.start checks for
            // that and throws.
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // EglHelper.finish clears its context field before calling this, so a throw here
            // leaves the helper without a context.
            if (!egl.eglDestroyContext(display, context)) {
                throw new RuntimeException("eglDestroyContext failed: " + EglHelper.errorName(egl));
            }
        }
    }
}
