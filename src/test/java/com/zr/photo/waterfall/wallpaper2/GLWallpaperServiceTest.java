package com.zr.photo.waterfall.wallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.egl.EglTestRunner;

/**
 * Jobs 1 and 2: the system starts PhotoWaterfallSvc, hands its engine a surface and reports
 * visibility. The renderer calls are logged by a proxy put in front of the engine.
 */
@RunWith(EglTestRunner.class)
public class GLWallpaperServiceTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private EGLConfig config;

    private PhotoWaterfallSvc.WaterfallEngine start(int glEsVersion) {
        PhotoWaterfallSvc svc = Robolectric.setupService(PhotoWaterfallSvc.class);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        Shadows.shadowOf((ActivityManager) svc.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        PhotoWaterfallSvc.WaterfallEngine engine = (PhotoWaterfallSvc.WaterfallEngine) svc.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Puts a logging proxy between the render thread and the engine. */
    private void logCalls(GLRenderThread thread, GLWallpaperService.GLRenderer engine) throws Exception {
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GLWallpaperService.GLRenderer.class}, (p, m, args) -> {
                    if (m.getName().equals("onSurfaceCreated")) {
                        config = (EGLConfig) args[1];
                    }
                    calls.add(m.getName().equals("onSurfaceChanged")
                            ? "onSurfaceChanged " + args[1] + "x" + args[2] : m.getName());
                    return m.invoke(engine, args);
                });
        set(thread, GLRenderThread.class, "renderer", proxy);
    }

    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, Class<?> c, String name) {
        try {
            return field(c, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Object o, Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(o, value);
    }

    private static void visible(WallpaperService.Engine engine, boolean visible) throws Exception {
        set(engine, WallpaperService.Engine.class, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int frames() {
        return Collections.frequency(new ArrayList<>(calls), "onDrawFrame");
    }

    private int attrib(int name) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        int[] value = new int[1];
        assertTrue(egl.eglGetConfigAttrib(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), config, name, value));
        return value[0];
    }

    @Test
    public void gles2DeviceRendersWhileVisibleAndEndsTheThreadOnDestroy() throws Exception {
        PhotoWaterfallSvc.WaterfallEngine engine = start(0x20000);
        GLRenderThread thread = (GLRenderThread) get(engine, GLWallpaperService.GLEngine.class, "renderThread");
        assertTrue(thread.isAlive());
        logCalls(thread, engine);

        SurfaceHolder holder = engine.getSurfaceHolder();
        visible(engine, true);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        await(() -> frames() >= 3);
        assertEquals(List.of("onSurfaceCreated", "onSurfaceChanged 1080x1920", "onDrawFrame"),
                new ArrayList<>(calls).subList(0, 3));
        // The RGB565 / 16-bit depth config the engine asked for.
        assertEquals(6, attrib(EGL10.EGL_GREEN_SIZE));
        assertEquals(16, attrib(EGL10.EGL_DEPTH_SIZE));

        // The engine draws once its clock has moved on by 10 ms or more.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        long now = SystemClock.uptimeMillis();
        await(() -> get(engine, PhotoWaterfallSvc.WaterfallEngine.class, "lastFrameTime").equals(now));

        // Hidden: at most the frame in flight, then none; visible again: continuous frames.
        visible(engine, false);
        Thread.sleep(100);
        int hiddenFrames = frames();
        Thread.sleep(200);
        assertEquals(hiddenFrames, frames());
        visible(engine, true);
        await(() -> frames() >= hiddenFrames + 3);

        // Surface destroyed: the render thread has let go of its EGL surface before this returns.
        engine.onSurfaceDestroyed(holder);
        assertNull(get(get(thread, GLRenderThread.class, "eglHelper"), EglHelper.class, "surface"));
        engine.onDestroy();
        assertFalse(thread.isAlive());
    }

    @Test
    public void deviceWithoutGles2ShowsToastAndStartsNoThread() throws Exception {
        PhotoWaterfallSvc.WaterfallEngine engine = start(0x10001);
        assertEquals("Unfortunately your device doesn't support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
        assertNull(get(engine, GLWallpaperService.GLEngine.class, "renderThread"));

        // The system's later calls still reach the engine without a thread.
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        visible(engine, true);
        visible(engine, false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }
}
