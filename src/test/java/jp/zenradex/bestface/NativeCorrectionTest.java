/*
 * Calls ZoomImagesActivity's make and reMake directly on a made-up 390 by 390 photo, with a
 * temporary folder as the working path. For make, it checks that six opaque images come back, that
 * they differ from the photo and from each other, that a darker input gives darker results, and
 * that one file is left in the folder. For reMake, it checks that the call gives null before make
 * has saved anything and on out-of-range numbers, that it leaves the saved file unchanged then,
 * and that it rewrites the file when it succeeds. The activity is only built, not set up, so no
 * lifecycle code or screen runs.
 */
package jp.zenradex.bestface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The native library ip10 behind ZoomImagesActivity's make and reMake. */
@RunWith(RobolectricTestRunner.class)
public class NativeCorrectionTest {

    /**
     * Each image passed in or returned is 390 by 390 packed ARGB ints, and results hold six such
     * images back to back.
     */
    private static final int PIXELS = 390 * 390;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A face-like photo: a warm gradient with some noise, at the given brightness. */
    private static int[] photo(int level) {
        int[] pixels = new int[PIXELS];
        for (int i = 0; i < PIXELS; i++) {
            // v is the level plus a ramp of 0 to 38 across each row plus a repeating 0 to 16 noise
            // term; for level 120 and i = 395, v = 120 + 0 + 5 = 125, giving red 165, green 125
            // and blue 95.
            int v = level + (i % 390) / 10 + ((i * 31) % 17);
            pixels[i] = 0xFF000000 | (Math.min(255, v + 40) << 16) | (v << 8) | Math.max(0, v - 30);
        }
        return pixels;
    }

    /**
     * Sums red, green and blue over the one image that starts at index from, as a rough brightness
     * to compare two results.
     */
    private static long brightness(int[] pixels, int from) {
        long sum = 0;
        for (int i = from; i < from + PIXELS; i++) {
            sum += ((pixels[i] >> 16) & 0xFF) + ((pixels[i] >> 8) & 0xFF) + (pixels[i] & 0xFF);
        }
        return sum;
    }

    /**
     * Image n of a six-image result occupies indices n*PIXELS up to (n+1)*PIXELS.
     */
    private static int[] image(int[] all, int n) {
        return Arrays.copyOfRange(all, n * PIXELS, (n + 1) * PIXELS);
    }

    @Test
    public void makeGivesSixOpaqueDistinctCorrectionsThatFollowThePhoto() throws Exception {
        // Only built, not set up, so the native calls run without onCreate or any layout.
        ZoomImagesActivity zoom = Robolectric.buildActivity(ZoomImagesActivity.class).get();
        String path = folder.getRoot().getPath() + "/";
        int[] bright = zoom.make(photo(120), path);
        int[] dark = zoom.make(photo(40), path);

        assertEquals(6 * PIXELS, bright.length);
        for (int n = 0; n < 6; n++) {
            // Samples every 97th pixel of each image for full alpha rather than scanning all of
            // them.
            for (int i = n * PIXELS; i < (n + 1) * PIXELS; i += 97) {
                assertEquals(0xFF, bright[i] >>> 24);
            }
            assertFalse(Arrays.equals(photo(120), image(bright, n)));
            for (int m = 0; m < n; m++) {
                assertFalse(Arrays.equals(image(bright, m), image(bright, n)));
            }
            // Holds image by image: a photo 80 levels darker must give a smaller sum in every one
            // of the six slots.
            assertTrue(brightness(dark, n * PIXELS) < brightness(bright, n * PIXELS));
        }
        // Two make calls on the same path still leave exactly one file there.
        assertTrue(new File(path).list().length == 1);
    }

    @Test
    public void reMakeBreedsFromSavedSetsAndRefusesBadInput() throws Exception {
        ZoomImagesActivity zoom = Robolectric.buildActivity(ZoomImagesActivity.class).get();
        String path = folder.getRoot().getPath() + "/";
        // Nothing has been saved at this path yet, so reMake has no sets to start from.
        assertNull(zoom.reMake(2, 5, photo(120), path));

        int[] first = zoom.make(photo(120), path);
        // The one file make wrote, read back so the refused calls can be shown to leave it
        // unchanged.
        File sets = new File(path).listFiles()[0];
        byte[] saved = Files.readAllBytes(sets.toPath());
        // A 0 as the first number or a 7 as the second is refused with null, while 2 and 5 are
        // accepted below.
        assertNull(zoom.reMake(0, 5, photo(120), path));
        assertNull(zoom.reMake(2, 7, photo(120), path));
        assertArrayEquals(saved, Files.readAllBytes(sets.toPath()));

        int[] bred = zoom.reMake(2, 5, photo(120), path);
        assertEquals(6 * PIXELS, bred.length);
        // A successful reMake gives six new opaque images that differ from make's and rewrites the
        // saved file.
        assertFalse(Arrays.equals(first, bred));
        assertEquals(0xFF, bred[5 * PIXELS + 123] >>> 24);
        assertFalse(Arrays.equals(saved, Files.readAllBytes(sets.toPath())));
    }
}
