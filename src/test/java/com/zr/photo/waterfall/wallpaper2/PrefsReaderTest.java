/*
 * Checks that PrefsReader writes a folder list to SharedPreferences and reads it back in the same
 * order. It also checks that a save replaces the whole file and that a file never written reads as
 * an empty list.
 */
package com.zr.photo.waterfall.wallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the selected folders saved and read back through SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class PrefsReaderTest {
    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void savedListReadsBackInOrderAndReplacesTheFile() {
        SharedPreferences prefs = prefs("folders");
        // An unrelated key is written first so the test can show that saveStringList clears the
        // rest of the file.
        prefs.edit().putString("other", "x").commit();

        // The paths end in "/", as WallpaperHost.saveSettings writes them.
        PrefsReader.saveStringList(prefs, Arrays.asList("/sdcard/DCIM/", "/sdcard/Pictures/", "/sdcard/B/"), "k");

        assertEquals(Arrays.asList("/sdcard/DCIM/", "/sdcard/Pictures/", "/sdcard/B/"), PrefsReader.readList(prefs, "k"));
        assertFalse(prefs.contains("other"));
    }

    @Test
    public void emptyFileReadsAsEmptyList() {
        // The file is never written, so readList must give an empty list rather than null.
        assertTrue(PrefsReader.readList(prefs("empty"), "k").isEmpty());
    }
}
