package com.zr.photo.waterfall.wallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.egl.EglTestRunner;

/**
 * Jobs 1 and 2: the system starts PhotoWaterfallSvc, hands its engine a surface and reports
 * visibility. The renderer calls are logged by a proxy put in front of the engine.
 */
@RunWith(EglTestRunner.class)
public class GLWallpaperServiceTest {
    /**
     * Synchronized because the proxy adds from the render thread while the test thread reads.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private EGLConfig config;
    private WallpaperHost host;

    private PhotoWaterfallSvc.WaterfallEngine start(int glEsVersion) {
        host = new WallpaperHost(glEsVersion);
        host.create();
        return host.engine;
    }

    /** Puts a logging proxy between the render thread and the engine. */
    private void logCalls(GLRenderThread thread, GLWallpaperService.GLRenderer engine) throws Exception {
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GLWallpaperService.GLRenderer.class}, (p, m, args) -> {
                    if (m.getName().equals("onSurfaceCreated")) {
                        // Kept so attrib can ask EGL about the config the renderer was handed.
                        config = (EGLConfig) args[1];
                    }
                    // Logged with its size, e.g. "onSurfaceChanged 1080x1920", so order and size
                    // are checked together.
                    calls.add(m.getName().equals("onSurfaceChanged")
                            ? "onSurfaceChanged " + args[1] + "x" + args[2] : m.getName());
                    return m.invoke(engine, args);
                });
        // Swapped by reflection after the thread started but before any surface exists, so every
        // renderer call is logged.
        WallpaperHost.field(GLRenderThread.class, "renderer").set(thread, proxy);
    }

    private int frames() {
        // Counts a copy, so the count does not iterate the list while the render thread adds to
        // it.
        return Collections.frequency(new ArrayList<>(calls), "onDrawFrame");
    }

    private int attrib(int name) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        int[] value = new int[1];
        // Queries the default display, the one EglHelper initializes.
        assertTrue(egl.eglGetConfigAttrib(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), config, name, value));
        return value[0];
    }

    @Test
    public void gles2DeviceRendersWhileVisibleAndEndsTheThreadOnDestroy() throws Exception {
        // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 is OpenGL ES 2.0.
        PhotoWaterfallSvc.WaterfallEngine engine = start(0x20000);
        GLRenderThread thread = (GLRenderThread) WallpaperHost.get(engine, "renderThread");
        assertTrue(thread.isAlive());
        logCalls(thread, engine);

        SurfaceHolder holder = engine.getSurfaceHolder();
        host.setVisible(true);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        // Only the first three calls are compared, since more frames may arrive while waiting.
        WallpaperHost.await(() -> frames() >= 3);
        assertEquals(List.of("onSurfaceCreated", "onSurfaceChanged 1080x1920", "onDrawFrame"),
                new ArrayList<>(calls).subList(0, 3));
        // The RGB565 / 16-bit depth config the engine asked for.
        assertEquals(6, attrib(EGL10.EGL_GREEN_SIZE));
        assertEquals(16, attrib(EGL10.EGL_DEPTH_SIZE));

        // The engine draws once its clock has moved on by 10 ms or more.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        // The shadow clock moves only when advanced, so now is the exact value lastFrameTime must
        // reach.
        long now = SystemClock.uptimeMillis();
        WallpaperHost.await(() -> WallpaperHost.get(engine, "lastFrameTime").equals(now));

        // Hidden: at most the frame in flight, then none; visible again: continuous frames.
        host.setVisible(false);
        // Sleeps rather than awaits, since the check is that nothing happens; the first 100 ms
        // lets a frame in flight end.
        Thread.sleep(100);
        int hiddenFrames = frames();
        Thread.sleep(200);
        assertEquals(hiddenFrames, frames());
        host.setVisible(true);
        WallpaperHost.await(() -> frames() >= hiddenFrames + 3);

        // Paused: EGL is let go and stays so; resumed: frames again.
        thread.onPause();
        Thread.sleep(100);
        assertFalse((boolean) WallpaperHost.get(thread, "eglOwned"));
        int pausedFrames = frames();
        thread.onResume();
        WallpaperHost.await(() -> frames() > pausedFrames);

        // Surface destroyed: the render thread has let go of its EGL surface before this returns.
        engine.onSurfaceDestroyed(holder);
        // No await here: onSurfaceDestroyed has already blocked until the thread let go.
        assertNull(WallpaperHost.get(WallpaperHost.get(thread, "eglHelper"), "surface"));
        engine.onDestroy();
        // onDestroy waited for the thread, so it is already dead.
        assertFalse(thread.isAlive());
    }

    @Test
    public void deviceWithoutGles2ShowsToastAndStartsNoThread() throws Exception {
        // 0x10001 is OpenGL ES 1.1, below the 2.0 the engine needs.
        PhotoWaterfallSvc.WaterfallEngine engine = start(0x10001);
        assertEquals("Unfortunately your device doesn't support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
        assertNull(WallpaperHost.get(engine, "renderThread"));

        // The system's later calls still reach the engine without a thread.
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Each of these calls must not throw when there is no render thread.
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        host.setVisible(true);
        host.setVisible(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }
}
