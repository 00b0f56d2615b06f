/*
 * Runs the live wallpaper headlessly for a set number of seconds, acting as the system around it.
 * Image files from a folder go into the host's media store, optional settings are saved, and the
 * host starts at a given screen size. Each simulated second advances the host and prints what is
 * on screen. It taps the first falling photo it sees, later swipes a different one, and then stops
 * the host.
 */
package com.zr.photo.waterfall.wallpaper2;

import com.threed.jpct.FrameBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.egl.EglTestRunner;

/**
 * The start: does the system's part for PhotoWaterfallSvc and prints what the wallpaper shows.
 * mvn -q test -Dtest=WallpaperStart -Dphotos=FOLDER [-Dseconds=40] [-Dsize=1080x1920] [-Dsettings=...]
 */
@RunWith(EglTestRunner.class)
public class WallpaperStart {
    @Test
    public void run() throws Exception {
        WallpaperHost host = new WallpaperHost(0x20000);
        File folder = new File(System.getProperty("photos", "."));
        // listFiles gives null when the folder is not a directory, so that case counts as no
        // images, both here and in the printout below.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png)"));
        for (File f : files == null ? new File[0] : files) {
            host.addImage(f.getName(), Files.readAllBytes(f.toPath()), "Pictures/" + folder.getName());
        }
        if (System.getProperty("settings") != null) {
            host.saveSettings(System.getProperty("settings"));
        }
        // A size such as 720x1280 splits into width 720 and height 1280; a value without an x
        // throws here.
        String[] size = System.getProperty("size", "1080x1920").split("x");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        host.start(width, height);
        System.out.printf("%d images put into the media store; wallpaper shown at %dx%d%n",
                files == null ? 0 : files.length, width, height);

        FrameBuffer.Shown tapped = null, swiped = null;
        for (int second = 1; second <= Integer.getInteger("seconds", 40); second++) {
            host.advance(1000, 20);
            List<FrameBuffer.Shown> photos = host.photos();
            System.out.printf("%3d s: %d butterflies, %d mist layers, %d photos%n", second,
                    host.shown("bf").size() / 2, host.shown("waterfall_particle").size(), photos.size());
            for (FrameBuffer.Shown p : photos) {
                System.out.printf("       photo %s at (%.0f, %.0f), transparency %d%n",
                        p.texture(), p.x(), p.y(), p.transparency());
            }
            for (FrameBuffer.Shown p : photos) {
                // Falling means the photo has transparency -1 and its position lies strictly
                // inside the screen.
                boolean falling = p.transparency() == -1 && p.x() > 0 && p.x() < width && p.y() > 0 && p.y() < height;
                if (falling && tapped == null) {
                    tapped = p;
                    System.out.printf("       tap on photo %s%n", p.texture());
                    host.touch(p.x(), p.y(), p.x(), p.y());
                } else if (falling && swiped == null && p.object() != tapped.object()) {
                    swiped = p;
                    System.out.printf("       swipe on photo %s%n", p.texture());
                    // The swipe moves a quarter of the width to the right, 270 pixels at the
                    // default width of 1080.
                    host.touch(p.x(), p.y(), p.x() + width / 4f, p.y());
                }
            }
        }
        host.stop();
        System.out.println("wallpaper hidden, surface and engine destroyed");
    }
}
