package com.zr.photo.waterfall.wallpaper2;

import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, context and window surface of one render thread. An EGL call that
 * fails throws a RuntimeException naming the EGL error.
 */
class EglHelper {
    private final EglConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final EglWindowSurfaceFactory surfaceFactory;
    private final GLWrapper glWrapper;
    private EGL10 egl;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    /**
     * Chosen on the first start; later starts reuse it.
     */
    public EGLConfig eglConfig;

    EglHelper(EglConfigChooser configChooser, EglContextFactory contextFactory,
              EglWindowSurfaceFactory surfaceFactory, GLWrapper glWrapper) {
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        this.glWrapper = glWrapper;
    }

    /** Initializes the display, chooses the config and creates the context; keeps what exists. */
    public void start() {
        // Each step runs only for what is still missing, so a start after a failure retries from
        // the step that failed.
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
        }
        if (display == null) {
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // display is reset to null before each throw so the next start asks for the display
            // again.
            if (display == null || display == EGL10.EGL_NO_DISPLAY) {
                display = null;
                throw failure("eglGetDisplay");
            }
            if (!egl.eglInitialize(display, new int[2])) {
                display = null;
                throw failure("eglInitialize");
            }
        }
        if (eglConfig == null) {
            eglConfig = configChooser.chooseConfig(egl, display);
        }
        if (context == null) {
            context = contextFactory.createContext(egl, display, eglConfig);
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                // Nulled so a later start creates the context again instead of keeping
                // EGL_NO_CONTEXT.
                context = null;
                throw failure("eglCreateContext");
            }
        }
    }

    /** Replaces the window surface, makes it current and returns the context's GL. */
    public GL createSurface(SurfaceHolder holder) {
        // Any earlier surface is released first, so this may be called again with a new holder.
        destroySurface();
        surface = surfaceFactory.createWindowSurface(egl, display, eglConfig, holder);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
            // Left null so a later destroySurface has nothing to release.
            surface = null;
            throw failure("eglCreateWindowSurface");
        }
        // Needs a successful start first: egl, display and context are used as set there.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            throw failure("eglMakeCurrent");
        }
        GL gl = context.getGL();
        // glWrapper is optional; with null the context's GL is returned unchanged.
        return glWrapper != null ? glWrapper.wrap(gl) : gl;
    }

    /** Shows the frame just drawn. */
    public void swap() {
        // Needs the surface made current by createSurface.
        if (!egl.eglSwapBuffers(display, surface)) {
            throw failure("eglSwapBuffers");
        }
    }

    /** Unbinds and destroys the window surface, if there is one. */
    public void destroySurface() {
        if (surface != null) {
            // Unbound before it is destroyed so it is no longer current; the result of this call
            // is ignored.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            EGLSurface old = surface;
            // The field is cleared before the destroy call, so a throwing factory still leaves no
            // stale surface.
            surface = null;
            surfaceFactory.destroySurface(egl, display, old);
        }
    }

    /** Destroys the context and terminates the display. */
    public void finish() {
        // The context is destroyed while its display is still initialized, before eglTerminate.
        if (context != null) {
            EGLContext old = context;
            // Cleared before the call for the same reason as the surface: a throw leaves no stale
            // context.
            context = null;
            contextFactory.destroyContext(egl, display, old);
        }
        if (display != null) {
            egl.eglTerminate(display);
            display = null;
        }
    }

    private RuntimeException failure(String call) {
        return new RuntimeException(call + " failed: " + errorName(egl));
    }

    /** The name of the last EGL error, e.g. EGL_BAD_CONFIG. */
    static String errorName(EGL10 egl) {
        return GLUtils.getEGLErrorString(egl.eglGetError());
    }
}
