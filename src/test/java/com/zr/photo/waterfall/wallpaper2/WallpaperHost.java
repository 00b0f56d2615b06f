package com.zr.photo.waterfall.wallpaper2;

import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.threed.jpct.FrameBuffer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The system's part, played under Robolectric for the start example and the job tests: binds
 * PhotoWaterfallSvc on a device with the given GLES version, fills the media store, writes the
 * settings, hands the engine a surface, reports visibility, moves the clock and sends touches.
 */
class WallpaperHost {
    /**
     * Field initializers run before the constructor body, so the service exists when its
     * ActivityManager shadow is set.
     */
    final PhotoWaterfallSvc service = Robolectric.setupService(PhotoWaterfallSvc.class);
    PhotoWaterfallSvc.WaterfallEngine engine;
    SurfaceHolder holder;
    private int saves;

    WallpaperHost(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        // This must be in place before create(): the ES 1.1 test already sees the toast after
        // create.
        info.reqGlEsVersion = glEsVersion;
        Shadows.shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
    }

    /** Puts an image into the device's media store under a folder, as a camera or gallery would. */
    void addImage(String name, byte[] data, String folder) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        ContentResolver resolver = service.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(data);
        }
    }

    /**
     * Writes settings such as "number_pictures=3,all_folders=false,selected_folders=DCIM/a/;DCIM/b/"
     * (folders relative to the external storage) and, like the settings screen on save, "SET" to
     * the signaling preferences.
     */
    void saveSettings(String spec) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(service).edit();
        // Pairs split on ',' and key from value on '=', so values can hold neither character;
        // folder lists split on ';'.
        for (String pair : spec.split(",")) {
            String[] kv = pair.split("=");
            // Selected folders go to their own preferences file, named by that resource string,
            // not to the default file.
            if (kv[0].equals(service.getString(R.string.SELECTED_FOLDERS_PREFS))) {
                List<String> folders = new ArrayList<>();
                for (String folder : kv[1].split(";")) {
                    // Absolute with a trailing slash, e.g. DCIM/a becomes the external storage
                    // path plus "/DCIM/a/".
                    folders.add(new File(Environment.getExternalStorageDirectory(), folder) + "/");
                }
                // saveStringList replaces that whole file, so each call sets the full selection.
                PrefsReader.saveStringList(service.getSharedPreferences(kv[0], Context.MODE_PRIVATE), folders, "k");
            } else if (kv[1].equals("true") || kv[1].equals("false")) {
                prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else {
                prefs.putInt(kv[0], Integer.parseInt(kv[1]));
            }
        }
        // Committed before the signal, so anything reacting to SET reads the new settings.
        prefs.commit();
        service.getSharedPreferences(service.getString(R.string.SIGNALING_PREFS_NAME), Context.MODE_PRIVATE)
                .edit().putInt("SET", ++saves).commit();
    }

    /** Creates the engine as the system does, and its onCreate. */
    void create() {
        engine = (PhotoWaterfallSvc.WaterfallEngine) service.onCreateEngine();
        holder = engine.getSurfaceHolder();
        // onCreateEngine does not call onCreate, so the host does as the system would.
        engine.onCreate(holder);
    }

    /** Creates the engine, hands it a surface of the given size and shows it. */
    void start(int width, int height) throws Exception {
        create();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
        setVisible(true);
        // frameBuffer appears once the render thread has handled the surface.
        await(() -> get(engine, "frameBuffer") != null);
        settle();
    }

    /** Waits for a scene build to end: "reloading" clears before the render lock is freed. */
    void settle() {
        await(() -> !(boolean) get(engine, "reloading") && !((ReentrantLock) get(engine, "renderLock")).isLocked());
    }

    void setVisible(boolean visible) throws Exception {
        // Also sets the base engine's reported visibility, so isVisible() agrees with the
        // callback.
        field(WallpaperService.Engine.class, "mReportedVisible").set(engine, visible);
        engine.onVisibilityChanged(visible);
    }

    /** Moves the device clock on by ms in steps, waiting for the render thread to draw each to its end. */
    void advance(long ms, long step) {
        // Whole steps until ms is covered, e.g. 250 ms by 100 takes three steps, 300 ms.
        for (long t = 0; t < ms; t += step) {
            // Taken before the clock moves, so the wait below needs a frame drawn after the move.
            List<FrameBuffer.Shown> last = frameBuffer().getLastFrame();
            ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            // Compared by identity: each frame must produce a new list.
            await(() -> frameBuffer().getLastFrame() != last);
        }
    }

    private FrameBuffer frameBuffer() {
        return (FrameBuffer) get(engine, "frameBuffer");
    }

    /** The photos that the last frame showed. */
    List<FrameBuffer.Shown> photos() {
        return shown("tex");
    }

    /** What the last frame showed with a texture whose name starts with the prefix. */
    List<FrameBuffer.Shown> shown(String prefix) {
        return frameBuffer().getLastFrame().stream()
                .filter(s -> s.texture() != null && s.texture().startsWith(prefix)).collect(Collectors.toList());
    }

    /** A finger put down at one point and lifted at another. */
    void touch(float x, float y, float toX, float toY) throws Exception {
        send(MotionEvent.ACTION_DOWN, x, y);
        send(MotionEvent.ACTION_UP, toX, toY);
    }

    private void send(int action, float x, float y) throws Exception {
        // The system hands touches only to an engine that has enabled them.
        int flags = (int) field(WallpaperService.Engine.class, "mWindowFlags").get(engine);
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
            long now = SystemClock.uptimeMillis();
            // Down and up carry the current shadow time, so a touch takes no time unless the clock
            // is advanced between them.
            engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    void stop() throws Exception {
        // Hidden, then surface destroyed, then destroyed; onDestroy waits for the render thread to
        // end.
        setVisible(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the object, declared by its class or a superclass. */
    static Object get(Object o, String name) {
        // getDeclaredField sees one class only, so the walk goes up the hierarchy; the match
        // nearest the object's class wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return field(c, name).get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void await(BooleanSupplier condition) {
        // Ten seconds of wall time, not the shadow clock, which moves only when advanced.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }
}
