/*
 * Checks ImageLoader's sample-size rule and its disk and memory caching under Robolectric. The
 * cache test seeds two different images on disk for one URL, one under the hash of the URL plus
 * the interstitial suffix and one under the hash of the bare URL. It then loads the URL both ways
 * to show the two paths never share a file or a cache key.
 */
package com.igaworks.displayad.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Only the bounds fields are filled, as a bounds-only decode would leave them.
     */
    private static BitmapFactory.Options size(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void sampleSizeHalvesWhileBothHalvesExceedTheRequest() {
        // 2000x1000 to 300x200: half is 1000x500, above the request, so 2; half at 2 is 500x250,
        // still above, so 4; half at 4 is 250x125, below, so 4 stays.
        assertEquals(4, ImageLoader.calculateSampleSize(size(2000, 1000), 300, 200));
        // An image already at the requested size is never reduced.
        assertEquals(1, ImageLoader.calculateSampleSize(size(320, 50), 320, 50));
        // Only the width is large; half the height, 50, is already under 200, so no halving
        // happens.
        assertEquals(1, ImageLoader.calculateSampleSize(size(2000, 100), 300, 200));
    }

    @Test
    public void interstitialAndBannerImagesUseSeparateCacheFilesAndKeys() throws Exception {
        // Empties the memory cache so the loads below must read the seeded disk files.
        ImageLoader.clearCache();
        File dir = new File(Environment.getExternalStorageDirectory(), "igaw/cache");
        dir.mkdirs();
        String url = "http://ads.example/img/same.png";
        // Different pictures for the two keys let the widths below, 300 and 320, show which file
        // each load read.
        Files.copy(new File("stubs/inventory/interstitial.png").toPath(), new File(dir, ImageLoader.md5(url + ImageLoader.cacheSuffix)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("stubs/inventory/banner.png").toPath(), new File(dir, ImageLoader.md5(url)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        final Bitmap[] loaded = new Bitmap[1];

        // The result is checked straight after the call, so a disk hit delivers its bitmap on this
        // thread.
        ImageLoader.loadInterstitial(url, view, 0, 0, bitmap -> loaded[0] = bitmap);
        assertNotNull(loaded[0]);
        assertEquals(300, loaded[0].getWidth());
        // The interstitial memory key carries an _interstitial suffix, leaving the bare URL key
        // free for banner loads.
        assertTrue(ImageLoader.cache.containsKey(url + "_interstitial"));
        assertFalse(ImageLoader.cache.containsKey(url));

        ImageLoader.loadImage(url, view, 320, 50, bitmap -> loaded[0] = bitmap);
        assertEquals(320, loaded[0].getWidth());
        assertTrue(ImageLoader.cache.containsKey(url));
        // The URL is recorded at the first position of urlList.
        assertEquals(url, ImageLoader.urlList.get(0));
        // The MD5 hex digest used as a file name is always 32 characters.
        assertEquals(32, ImageLoader.md5(url).length());
    }
}
