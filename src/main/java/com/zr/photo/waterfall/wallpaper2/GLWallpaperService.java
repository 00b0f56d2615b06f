package com.zr.photo.waterfall.wallpaper2;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on their own render thread.
 */
public abstract class GLWallpaperService extends WallpaperService {

    /** Draws the scene; every call comes from the render thread. */
    public interface GLRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    /**
     * An engine that hands its surface to a GLRenderThread. Until setRenderer is called there is
     * no thread, and the surface callbacks only reach the base engine.
     */
    public class GLEngine extends Engine {
        private GLRenderThread renderThread;
        private EglConfigChooser configChooser;
        private EglContextFactory contextFactory;
        private EglWindowSurfaceFactory surfaceFactory;

        /** Asks for exact red/green/blue/alpha sizes and at least the depth and stencil sizes. */
        public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
            // Only takes effect before setRenderer, which hands the chooser to the thread it
            // starts.
            checkNoThread();
            configChooser = new EglConfigChooser.ComponentSizeChooser(red, green, blue, alpha, depth, stencil);
        }

        /** Starts the render thread for the renderer; may be called once. */
        public void setRenderer(GLRenderer renderer) {
            checkNoThread();
            if (configChooser == null) {
                // The default is RGB565 with a 16-bit depth buffer, no alpha and no stencil.
                configChooser = new EglConfigChooser.ComponentSizeChooser(5, 6, 5, 0, 16, 0);
            }
            if (contextFactory == null) {
                contextFactory = new EglContextFactory.Gles2ContextFactory();
            }
            if (surfaceFactory == null) {
                surfaceFactory = new EglWindowSurfaceFactory.DefaultWindowSurfaceFactory();
            }
            // From here on the chooser and factories are fixed, and the setters above throw.
            renderThread = new GLRenderThread(renderer, configChooser, contextFactory, surfaceFactory, null);
            renderThread.start();
        }

        /** 1 draws continuously, 0 only on demand. */
        public void setFrameRate(int mode) {
            // Before setRenderer there is no thread, and the mode is dropped, not kept for later.
            if (renderThread != null) {
                renderThread.setRenderMode(mode);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            if (renderThread != null) {
                renderThread.surfaceCreated(holder);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (renderThread != null) {
                renderThread.setSize(width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Returns once the render thread has let go of the surface.
            if (renderThread != null) {
                renderThread.surfaceDestroyed();
            }
            // The base engine's teardown runs only after the render thread has let go of the
            // surface.
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (renderThread != null) {
                // Blocks until the render thread has ended.
                renderThread.requestExitAndWait();
            }
        }

        private void checkNoThread() {
            // renderThread is never cleared, so each engine gets at most one thread.
            if (renderThread != null) {
                throw new IllegalStateException("setRenderer has already been called for this engine");
            }
        }
    }
}
