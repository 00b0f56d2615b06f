package com.zr.photo.waterfall.wallpaper2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.threed.jpct.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.egl.EglTestRunner;

/** Jobs 3 to 8 through PhotoWaterfallSvc as the system runs it, then the rules with hidden branches. */
@RunWith(EglTestRunner.class)
public class WallpaperJobsTest {
    /**
     * 0x20000 is a GLES 2 device, so every engine here gets a render thread.
     */
    private final WallpaperHost host = new WallpaperHost(0x20000);

    @After
    public void stop() throws Exception {
        // Ends each test's engine and its render thread, so threads do not pile up across tests.
        host.stop();
    }

    @Test
    public void sceneIsBuilt() throws Exception {
        host.saveSettings("number_pictures=2,number_butterflies=2");
        host.start(1080, 1920);
        host.advance(200, 100);
        // Named objects in the order the last frame drew them, each with its texture name.
        assertEquals("water:waterplant forest1:forest moss:moss forest2:forest forest3:forest overlay:water",
                host.shown("").stream().filter(s -> s.object().getName() != null)
                        .map(s -> s.object().getName() + ":" + s.texture()).collect(Collectors.joining(" ")));
        List<Object3D> world = this.<World>get("world").getObjects();
        GLSLShader water = get("waterShader"), overlay = get("overlayShader");
        // Indices 0 and 5 are water and overlay, matching the draw order above.
        assertSame(water, world.get(0).getShader());
        assertSame(overlay, world.get(5).getShader());
        // the render hooks hand the shaders their uniforms
        assertTrue(water.getUniform("time") > 0 && water.getUniform("intensity") != null);
        assertTrue(overlay.getUniform("textureOffset") < 0);
        assertEquals(4, host.shown("waterfall_particle").size());
        // Two shown parts per butterfly.
        assertEquals(2 * PresetTable.butterflyCounts[2], host.shown("bf").size());
        // number_pictures=2 gives three sprites, one more than the setting.
        assertEquals(3, sprites().length);
    }

    @Test
    public void sceneAnimates() throws Exception {
        host.start(1080, 1920);
        GLSLShader water = get("waterShader"), overlay = get("overlayShader");
        Map<String, Set<String>> seen = new HashMap<>();
        BiConsumer<String, Object> note = (what, v) -> seen.computeIfAbsent(what, k -> new HashSet<>()).add("" + v);
        // over one mist cycle each of these takes more than one value
        for (int frame = 0; frame < 8; frame++) {
            host.advance(100, 100);
            note.accept("time", water.getUniform("time"));
            note.accept("offset", overlay.getUniform("textureOffset"));
            note.accept("camera", this.<World>get("world").getCamera().getPosition());
            List<FrameBuffer.Shown> mist = host.shown("waterfall_particle");
            note.accept("mist falls", mist.stream().map(FrameBuffer.Shown::y).collect(Collectors.toList()));
            note.accept("mist fades", mist.stream().map(FrameBuffer.Shown::transparency).collect(Collectors.toList()));
            for (Butterfly b : this.<Butterfly[]>get("butterflies")) {
                note.accept("butterfly " + b, b.getGroup().getRoot().getTranslation());
                note.accept("wing " + b, Arrays.toString(b.getGroup().getObjects().get(0).getObject().getRotationMatrix()));
            }
        }
        // 5 values for the whole scene plus 2 per butterfly; the default setting gives 6
        // butterflies.
        assertEquals(5 + 6 * 2, seen.size());
        seen.forEach((what, values) -> assertTrue(what + " stands still", values.size() > 1));
    }

    @Test
    public void photosLoadFallAndRecycle() throws Exception {
        add("Pictures/A", Color.RED, null);
        add("Pictures/B", Color.GREEN, "6");
        host.saveSettings("all_folders=false,selected_folders=Pictures/A,image_quality=1,number_pictures=4");
        host.start(1080, 1920);
        // photos still loading after two spawn delays are waited for
        ReentrantLock loader = get("spriteLock");
        loader.lock();
        host.advance(2 * this.<Settings>get("settings").spawnDelay + 100, 100);
        loader.unlock();
        // landscape: a 256 px texture framed white, on a 2:1 plane
        Sprite s = loaded();
        assertPhoto(s, "red white", 2f);
        Object3D plane = s.plane;
        List<Integer> fade = new ArrayList<>();
        // Bounded at 100 frames; state 2 is the fade-in, which ends when the sprite reaches state
        // 4.
        for (int i = 0; i < 100 && s.state != 4; i++) {
            host.advance(100, 100);
            if (s.state == 2) {
                fade.add(plane.getTransparency());
            }
        }
        // More than nine rising steps means the fade spans over nine 100 ms frames.
        assertTrue(fade.toString(), fade.size() > 9);
        for (int i = 1; i < fade.size(); i++) {
            assertTrue(fade.toString(), fade.get(i) > fade.get(i - 1));
        }
        // falls towards the camera with drift and flutter, and is recycled once past it
        float x = s.position.x, z = s.position.z;
        float[] turn = plane.getRotationMatrix();
        // an odd number of frames, as drift that turns at the edge can bring x back after an even one
        host.advance(300, 100);
        // -1 is jPCT's setting for no transparency, reached once the fade-in ends.
        assertTrue(plane.getTransparency() == -1 && s.position.z < z && s.position.x != x);
        assertFalse(Arrays.equals(turn, plane.getRotationMatrix()));
        // Up to 50 steps of 400 ms, ending once the sprite's plane is replaced.
        for (int i = 0; i < 50 && s.plane == plane; i++) {
            host.advance(400, 400);
        }
        // Recycling gives the sprite a new plane and takes the old one out of the world.
        assertTrue(s.position.z < -14 && s.plane != plane);
        assertFalse(this.<World>get("world").getObjects().contains(plane));
        // only the selected folder's image was picked
        for (Sprite o : sprites()) {
            // Sprites not yet loaded have no plane.
            assertTrue(o.plane == null || colour(o.textureName, .5f, .5f).equals("red"));
        }
        // portrait by EXIF, border off: scaled square, on a 1:2 plane
        save("selected_folders=Pictures/B,enable_border=false");
        // EXIF orientation 6 turns the 200x100 image a quarter turn, making it portrait.
        assertPhoto(loaded(), "green green", .5f);
        // no image: the failed image (red X on grey)
        save("selected_folders=Pictures/C");
        // Pictures/C holds no image, which gives the failed-image texture.
        assertPhoto(loaded(), "red grey", 1f);
    }

    @Test
    public void touchFliesFlingsAndRipples() throws Exception {
        add("Pictures/A", Color.RED, null);
        host.saveSettings("number_pictures=4");
        host.start(1080, 1920);
        // touches a frame apart step the ripple up
        for (float level : new float[] {1, 1.5f, 2}) {
            host.advance(100, 100);
            // Each tap a frame after the last raises intensity by 0.5, starting from 1.
            host.touch(10, 10, 10, 10);
            assertEquals(level, (float) get("intensity"), 0);
        }
        FrameBuffer.Shown p = falling(1080, 1920);
        Sprite s = sprite(p);
        float drift = s.driftX, speed = s.fallSpeed;
        // a swipe under 5% of 1920 px lets it fall on, one over it flings it
        host.touch(p.x(), p.y(), p.x(), p.y() + 80);
        assertTrue(s.state == 4 && drift == s.driftX && speed == s.fallSpeed);
        // 70 px each way is about 99 px along the diagonal, over 96; neither side alone reaches
        // it.
        host.touch(p.x(), p.y(), p.x() + 70, p.y() - 70);
        assertTrue(s.state == 4 && drift != s.driftX && speed != s.fallSpeed);
        // a tap: flight to the camera (state 5) 2500 ms, held (6) 1000 ms, faded (3), recycled
        Object3D plane = s.plane;
        host.touch(p.x(), p.y(), p.x(), p.y());
        assertEquals(5, s.state);
        host.advance(2500, 100);
        World world = get("world");
        // Within 3 units of the camera once the 2500 ms flight is up.
        assertTrue(s.state == 5 && Math.abs(world.getCamera().getPosition().z - s.position.z) < 3);
        host.advance(100, 100);
        assertEquals(6, s.state);
        host.advance(1000, 100);
        assertEquals(6, s.state);
        host.advance(200, 100);
        // Taken after the hold, so the next 900 ms must lower it.
        int alpha = plane.getTransparency();
        host.advance(900, 100);
        assertTrue(s.state == 3 && plane.getTransparency() < alpha);
        host.advance(100, 100);
        assertTrue(s.plane != plane && !world.getObjects().contains(plane));
    }

    @Test
    public void settingsRebuildNowOrWhenVisible() throws Exception {
        host.start(1080, 1920);
        save("number_pictures=3,number_butterflies=0");
        host.advance(100, 100);
        assertEquals(4, sprites().length);
        assertEquals(2 * PresetTable.butterflyCounts[0], host.shown("bf").size());
        // hidden: deferred until visible
        host.setVisible(false);
        Sprite[] before = sprites();
        // Plain saveSettings, not save: while hidden no rebuild comes, and save's wait would time
        // out.
        host.saveSettings("number_pictures=0,number_butterflies=1");
        // The same array means nothing was rebuilt yet; pendingRefresh records the save.
        assertTrue(before == sprites() && (boolean) get("pendingRefresh"));
        host.setVisible(true);
        // number_pictures=0 still leaves one sprite.
        WallpaperHost.await(() -> sprites().length == 1 && !(boolean) get("reloading")
                && this.<Butterfly[]>get("butterflies").length == PresetTable.butterflyCounts[1]);
    }

    @Test
    public void outOfMemoryReleasesThePhotosAndReloadsThem() throws Exception {
        add("Pictures/A", Color.RED, null);
        host.saveSettings("number_pictures=4");
        host.start(1080, 1920);
        Object3D photo = loaded().plane;
        // the next frame runs out of memory while it draws
        AtomicBoolean thrown = outOfMemory(() -> { });
        host.advance(100, 100);
        assertTrue(thrown.get() && !this.<World>get("world").getObjects().contains(photo));
        for (Sprite s : sprites()) {
            // State 8 is released, with the plane's coordinates dropped.
            assertTrue(s.state == 8 && WallpaperHost.get(s.plane, "coords") == null);
        }
        // then the photos come back one by one
        waitFor(() -> Arrays.stream(sprites()).filter(s -> s.state == 2).findFirst());
        // again while a settings rebuild waits for that frame: the frame ends, then the rebuild runs
        CountDownLatch drawing = new CountDownLatch(1);
        ReentrantLock renderLock = get("renderLock");
        outOfMemory(() -> {
            drawing.countDown();
            // Holds the frame until the rebuild is queued on renderLock, so the rebuild must wait
            // for this frame to end.
            WallpaperHost.await(renderLock::hasQueuedThreads);
        });
        // One frame's worth of clock, so the render thread starts the frame that throws.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        drawing.await();
        // Completes only if the rebuild runs after the failed frame.
        save("number_pictures=3");
    }

    /** Makes the next frame run out of memory while it draws, once whileDrawing has run. */
    private AtomicBoolean outOfMemory(Runnable whileDrawing) {
        AtomicBoolean thrown = new AtomicBoolean();
        this.<World>get("world").getObjects().get(1).setRenderHook((IRenderHook) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRenderHook.class}, (proxy, m, args) -> {
                    if (!thrown.getAndSet(true)) {
                        whileDrawing.run();
                        // Thrown once only; later calls act as a hook that does nothing.
                        throw new OutOfMemoryError();
                    }
                    // false for boolean hook methods, null for void ones.
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        return thrown;
    }

    @Test
    public void rulesWithBranches() throws Exception {
        File small = add("Pictures/A", Color.RED, null);
        host.saveSettings("image_quality=1,number_pictures=4");
        // A landscape screen, so the fling threshold below comes from the width.
        host.start(1920, 1080);
        // spawn delay: 13000 ms shared by the photos
        assertEquals(13000 / 5, this.<Settings>get("settings").spawnDelay);
        // sample size from the shorter side of a large photo, none for a small one
        Method sample = method("setSampleSize", String.class, BitmapFactory.Options.class, int.class);
        File wide = jpeg(2000, 1000, Color.RED, null), tall = jpeg(1000, 2000, Color.RED, null);
        String sizes = "";
        // With a target of 256, 2000x1000 and 1000x2000 both have a 1000 px shorter side and get
        // 4; 200x100 gets 1.
        for (File f : new File[] {wide, tall, small}) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            sample.invoke(host.engine, f.getPath(), options, 256);
            sizes += options.inSampleSize;
        }
        assertEquals("441", sizes);
        // the border's inset: 20 px above and below a 2:1 photo, left and right of a 1:2 one
        Method load = method("loadPhotoTexture", String.class, String.class);
        load.invoke(host.engine, wide.getPath(), "probe");
        // Samples 6% in from the left and from the top; a 2:1 photo has border only above and
        // below.
        assertEquals("red white", colour("probe", .06f, .5f) + " " + colour("probe", .5f, .06f));
        load.invoke(host.engine, tall.getPath(), "probe");
        assertEquals("white red", colour("probe", .06f, .5f) + " " + colour("probe", .5f, .06f));
        // fling threshold on a landscape screen: 5% of its width, so 80 px (over 5% of its height) do not fling
        FrameBuffer.Shown p = falling(1920, 1080);
        Sprite s = sprite(p);
        float drift = s.driftX, speed = s.fallSpeed;
        // 5% of 1920 is 96 px, so 80 px does not fling, though it is over 5% of 1080, which is 54.
        host.touch(p.x(), p.y(), p.x(), p.y() + 80);
        assertTrue(s.state == 4 && drift == s.driftX && speed == s.fallSpeed);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String field) {
        return (T) WallpaperHost.get(host.engine, field);
    }

    private Sprite[] sprites() {
        return get("sprites");
    }

    private Sprite sprite(FrameBuffer.Shown p) {
        return Arrays.stream(sprites()).filter(s -> s.plane == p.object()).findFirst().get();
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        Method m = PhotoWaterfallSvc.WaterfallEngine.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /** Writes settings and waits for the rebuild they cause. */
    private void save(String spec) {
        Sprite[] before = sprites();
        host.saveSettings(spec);
        // Identity check: a rebuild installs a new sprites array.
        WallpaperHost.await(() -> sprites() != before);
        host.settle();
    }

    /** What find finds, frame by frame. */
    private <T> T waitFor(Supplier<Optional<T>> find) {
        // Up to 200 frames of 100 ms; the clock moves on only after a failed look.
        for (int i = 0; i < 200; i++, host.advance(100, 100)) {
            Optional<T> found = find.get();
            if (found.isPresent()) {
                return found.get();
            }
        }
        throw new AssertionError("not found");
    }

    private Sprite loaded() {
        return waitFor(() -> Arrays.stream(sprites()).filter(s -> s.plane != null).findFirst());
    }

    /** A falling photo on the screen. */
    private FrameBuffer.Shown falling(int w, int h) {
        return waitFor(() -> host.photos().stream().filter(p -> p.transparency() == -1
                && p.x() > 0 && p.x() < w && p.y() > 0 && p.y() < h).findFirst());
    }

    /** Texture size, colours at the centre and a corner, plane width : height. */
    private void assertPhoto(Sprite s, String colours, float aspect) {
        Texture t = TextureManager.getInstance().getTexture(s.textureName);
        assertEquals("256x256 " + colours, t.getWidth() + "x" + t.getHeight() + " "
                + colour(s.textureName, .5f, .5f) + " " + colour(s.textureName, .02f, .02f));
        float[] c = (float[]) WallpaperHost.get(s.plane, "coords");
        // Width from coords 3 and 0, height from 1 and 7, e.g. 2 for a landscape plane.
        assertEquals(aspect, (c[3] - c[0]) / (c[1] - c[7]), .01f);
    }

    private static String colour(String texture, float x, float y) {
        Texture t = TextureManager.getInstance().getTexture(texture);
        // Row-major: the row is y times the height, the column x times the width.
        int p = t.getPixels()[(int) (y * t.getHeight()) * t.getWidth() + (int) (x * t.getWidth())];
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        // Loose bands absorb JPEG noise; an unmatched pixel is shown as hex.
        return r > 200 && g > 200 && b > 200 ? "white" : r > 200 && g < 80 ? "red" : g > 200 && r < 80 ? "green"
                : Math.abs(r - g) + Math.abs(g - b) < 40 ? "grey" : "#" + Integer.toHexString(p);
    }

    /** A solid JPEG file, with an EXIF orientation if one is given. */
    private File jpeg(int width, int height, int colour, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = File.createTempFile("photo", ".jpg", host.service.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            // Written after compress, which stores no orientation of its own.
            exif.saveAttributes();
        }
        return file;
    }

    /** A 200x100 photo in the media store. */
    private File add(String folder, int colour, String orientation) throws Exception {
        File file = jpeg(200, 100, colour, orientation);
        host.addImage(file.getName(), Files.readAllBytes(file.toPath()), folder);
        return file;
    }
}
