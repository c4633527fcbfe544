/*
 * Loads remote images for ImageViews and listeners through two caches: a static in-memory map of
 * decoded bitmaps, and files on external storage named by the MD5 hex digest of the url, with
 * cacheSuffix appended first for interstitials. loadImage and loadInterstitial look in memory
 * first and then decode a cached file. Only when both miss do they start an ImageLoadTask thread,
 * which downloads the file, decodes it and posts the result to the main thread. The view holds an
 * AsyncDrawable placeholder that weakly points at its task, so a later call can cancel a load for
 * a different url or skip a duplicate one. urlList records keys, most recently requested first,
 * and drives trimming once the map passes ten entries.
 */
package com.igaworks.displayad.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.igaworks.displayad.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

public class ImageLoader {

    /**
     * Keys are the url, or the url plus cacheSuffix for interstitials. As a WeakHashMap, an entry
     * can vanish once its key string is not strongly referenced elsewhere, so a miss here is
     * routine and falls back to disk.
     */
    public static WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();
    /**
     * Keys ordered most recently requested first; the last element is the one dropped when
     * trimming. It can hold keys whose bitmaps are gone from the map, and in this class only the
     * trim steps and clearCache shrink it.
     */
    public static ArrayList<String> urlList = new ArrayList<String>();

    /**
     * Starting value for calculateSampleSize and the value used when no target size is given; 1
     * decodes at full resolution.
     */
    public static int defaultSampleSize = 1;

    /**
     * Used both in the memory key and before hashing the disk filename, so the same url loaded as
     * an interstitial and as a regular image gets separate entries in each cache.
     */
    public static String cacheSuffix = "_interstitial";

    /**
     * Expects options already filled by a bounds-only decode. Starting from 1, it returns the
     * largest power of two that still leaves both decoded dimensions above the request.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqSizeX, int reqSizeY) {
        int inSampleSize = defaultSampleSize;

        final int width = options.outWidth;
        final int height = options.outHeight;

        // The size is reduced only when the image exceeds the request in at least one dimension;
        // otherwise defaultSampleSize is returned unchanged.
        if (height > reqSizeY || width > reqSizeX) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Example: a 2000x1200 image with a 300x300 request has halves 1000 and 600. At 1,
            // both exceed 300, so the size doubles to 2. At 2, 600/2 = 300 is not above 300, so 2
            // is returned and the image decodes to 1000x600.
            while ((halfHeight / inSampleSize) > reqSizeY && (halfWidth / inSampleSize) > reqSizeX) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the disk-cached file for imageUrl and returns null when there is no file or decoding
     * fails. isOOMException marks the single retry after an OutOfMemoryError, usingFromCache
     * decides whether the sampled RGB_565 options apply, and isInterstitial selects the suffixed
     * filename.
     */
    private static Bitmap decodeBitmap(String imageUrl, int reqSizeX, int reqSizeY, boolean isOOMException, boolean usingFromCache, boolean isInterstitial) {
        Bitmap bitmap = null;
        try {
            String filePath = getCachedFilePath(imageUrl, isInterstitial);
            if (filePath == null) {
                bitmap = null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                // A zero in either requested dimension skips the bounds pass and uses
                // defaultSampleSize.
                if (reqSizeX != 0 && reqSizeY != 0) {
                    // This pass reads only outWidth and outHeight without allocating pixels. The
                    // flag must be reset afterwards, or the real decode would also return no
                    // bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    options.inJustDecodeBounds = false;
                    int sampleSize = calculateSampleSize(options, reqSizeX, reqSizeY);

                    Logger.logDebug(Thread.currentThread(), "getBitmap sampleSize : " + sampleSize);

                    options.inSampleSize = sampleSize;
                } else {
                    Logger.logDebug(Thread.currentThread(), "getBitmap default sampleSize : 1");
                    options.inSampleSize = defaultSampleSize;
                }

                // Only this branch applies the options. The else branch decodes with BitmapFactory
                // defaults at full resolution. loadImage passes true, loadInterstitial passes
                // false, and a task passes on whatever its creator chose.
                if (usingFromCache) {
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                } else {
                    bitmap = BitmapFactory.decodeFile(filePath);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // The freed entry is whichever key the map's iterator yields first, not the least
            // recently used one. Because its bitmap is recycled before removal, it must no longer
            // be drawn anywhere.
            try {
                // Free one cached bitmap, then retry the decode once
                Iterator<String> iter = cache.keySet().iterator();
                if (iter != null) {
                    if (iter.hasNext()) {
                        String key = iter.next();
                        Bitmap cachedBitmap = cache.get(key);
                        if (cachedBitmap != null) {
                            cachedBitmap.recycle();
                            cache.remove(key);
                        }
                    }
                }
                System.gc();

                // On the retry isOOMException is true, so a second OutOfMemoryError frees one more
                // entry and returns null instead of recursing again.
                if (isOOMException == false) {
                    bitmap = decodeBitmap(imageUrl, reqSizeX, reqSizeY, true, usingFromCache, isInterstitial);
                }
            } catch (Exception ex) {
                bitmap = null;
                System.gc();
            }
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Finds the task through the AsyncDrawable placeholder. It returns null when the view shows
     * any other drawable or when the weakly held task has been collected.
     */
    private static ImageLoadTask getTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    // Cancels a running task for another url; returns false if the same url is already loading
    private static boolean shouldLoad(String url, ImageView imageView) {
        boolean shouldLoad = true;

        ImageLoadTask task = getTask(imageView);
        if (task != null) {
            String bitmapUrl = task.url;
            // A task with no url counts as a different load. Cancelling stops its copy at the next
            // buffer and keeps its result from reaching its listener.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                task.cancel(true);
            } else {
                shouldLoad = false;
            }
        }

        return shouldLoad;
    }

    /**
     * A transparent placeholder that marks a view as having a load in flight. The weak reference
     * keeps the placeholder from holding a finished thread alive.
     */
    public static class AsyncDrawable extends ColorDrawable {
        private final WeakReference<ImageLoadTask> taskRef;

        public AsyncDrawable(ImageLoadTask task) {
            super(Color.TRANSPARENT);
            taskRef = new WeakReference<ImageLoadTask>(task);
        }

        public ImageLoadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Bitmaps are dropped without being recycled and files on disk are kept, so later loads can
     * still decode them. If anything throws, the catch still empties both collections.
     */
    public static void clearCache() {
        try {
            if (cache != null) {
                for (Object key : cache.keySet().toArray()) {
                    Bitmap bitmap = cache.get(key);
                    if (bitmap != null) {
                        cache.remove(key);
                    }
                }

                cache.clear();
            }

            if (urlList != null) {
                urlList.clear();
            }
        } catch (Exception e) {
            if (cache != null) {
                cache.clear();
            }

            if (urlList != null) {
                urlList.clear();
            }
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and formats the 16 digest bytes as
     * 32 upper-case hex digits, two per byte. Any failure, including a null argument, returns
     * null, which getCachedFilePath treats as no cached file.
     */
    public static String md5(String s) {
        String hash = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(s.getBytes());
            byte[] hashBytes = digester.digest();
            hash = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
                    hashBytes[0], hashBytes[1], hashBytes[2], hashBytes[3], hashBytes[4], hashBytes[5], hashBytes[6], hashBytes[7],
                    hashBytes[8], hashBytes[9], hashBytes[10], hashBytes[11], hashBytes[12], hashBytes[13], hashBytes[14], hashBytes[15]);
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * Returns the absolute path under igaw/cache on external storage if the url's file exists. It
     * returns null if the file is not downloaded yet or anything throws, and it creates the
     * directory as a side effect.
     */
    private static String getCachedFilePath(String url, boolean isInterstitial) {
        String file = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/igaw/cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String filename = null;
            if (isInterstitial) {
                filename = md5(url + cacheSuffix);
            } else {
                filename = md5(url);
            }
            if (filename != null && filename.length() > 0) {
                File cacheFile = new File(dir, filename);
                if (cacheFile.exists()) {
                    file = cacheFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
        }

        return file;
    }

    /**
     * Keys memory and disk by url plus cacheSuffix and decodes disk hits at full size. On a
     * complete miss it starts a task without changing the view's scale type or background. The
     * listener runs synchronously on a hit, and later on the main thread from the task on a miss.
     */
    public static void loadInterstitial(String url, final ImageView imageView, int reqSizeX, int reqSizeY, final ImageLoadListener listener) {
        try {

            String key = url + cacheSuffix;
            if (cache == null) {
                cache = new WeakHashMap<String, Bitmap>();
            }

            boolean isCacheMiss = false;
            try {
                if (urlList == null) {
                    urlList = new ArrayList<String>();
                }

                // Move the key to the front of the recently used list
                int idx = urlList.indexOf(key);
                // Moving an existing key instead of adding it again keeps each key in the list at
                // most once.
                if (idx >= 0) {
                    String value = urlList.remove(idx);
                    urlList.add(0, value);
                } else {
                    urlList.add(0, key);
                }
            } catch (Exception e) {
                Logger.logException(Thread.currentThread(), e);
            }

            Bitmap bitmap = cache.get(key);

            // Only a memory-cache miss during this call triggers trimming below.
            if (bitmap == null) {
                isCacheMiss = true;
                // A successful disk decode is put in memory, so the next call for this key hits
                // there.
                bitmap = decodeBitmap(url, reqSizeX, reqSizeY, false, false, true);
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
            }

            if (bitmap != null) {
                if (listener != null) {
                    listener.onImageLoaded(bitmap);
                }
            } else {
                // When a task for this url is already on the view, nothing is started and this
                // call's listener is never invoked; only the pending task's own listener is.
                if (shouldLoad(url, imageView)) {
                    ImageLoadTask task = new ImageLoadTask(url, imageView, reqSizeX, reqSizeY, listener, false, true);
                    Drawable d = new AsyncDrawable(task);
                    // The placeholder goes on the view before the thread starts, so a second call
                    // arriving meanwhile finds this task through getTask.
                    task.setDrawable(d);
                    task.start();
                }
            }

            // Example: after a miss leaves eleven bitmaps, urlList's last key is dropped from both
            // collections. If that key's bitmap was already gone from the map, only the list
            // shrinks and the map stays at eleven.
            if (isCacheMiss && (cache.size() > 10)) {
                try {
                    Bitmap dBitmap = null;
                    int lastIdx = urlList.size() - 1;

                    dBitmap = cache.get(urlList.get(lastIdx));
                    if (dBitmap != null) {
                        cache.remove(urlList.get(lastIdx));
                    }

                    urlList.remove(lastIdx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the bare url as key and decodes disk hits with the sampled options. On a complete miss
     * it sets the view to FIT_XY with a transparent background before starting the task. A null
     * imageView then throws at setScaleType, and the outer catch logs it.
     */
    public static void loadImage(String url, final ImageView imageView, int reqSizeX, int reqSizeY, final ImageLoadListener listener) {
        try {
            if (cache == null) {
                cache = new WeakHashMap<String, Bitmap>();
            }

            boolean isCacheMiss = false;
            try {
                if (urlList == null) {
                    urlList = new ArrayList<String>();
                }

                // Move the url to the front of the recently used list
                int idx = urlList.indexOf(url);
                if (idx >= 0) {
                    String value = urlList.remove(idx);
                    urlList.add(0, value);
                } else {
                    urlList.add(0, url);
                }
            } catch (Exception e) {
            }

            Bitmap bitmap = cache.get(url);

            if (bitmap == null) {
                isCacheMiss = true;
                // True makes decodeBitmap apply the sample size computed from reqSizeX and
                // reqSizeY.
                bitmap = decodeBitmap(url, reqSizeX, reqSizeY, false, true, false);
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
            }

            if (bitmap != null) {
                if (listener != null) {
                    listener.onImageLoaded(bitmap);
                }
            } else {
                if (shouldLoad(url, imageView)) {
                    // When the disk also misses, more than ten bitmaps means the whole map is
                    // emptied instead of one entry. The trim below then finds the map small and
                    // leaves urlList as it is.
                    if (cache.size() > 10) {
                        cache.clear();
                    }

                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Sampled decoding with the unsuffixed filename, matching the disk lookup
                    // above.
                    ImageLoadTask task = new ImageLoadTask(url, imageView, reqSizeX, reqSizeY, listener, true, false);

                    Drawable d = new AsyncDrawable(task);

                    imageView.setBackgroundColor(Color.TRANSPARENT);

                    task.setDrawable(d);
                    task.start();
                }
            }

            // Evict the least recently used entry
            if (isCacheMiss && (cache.size() > 10)) {
                try {
                    Bitmap dBitmap = null;
                    int lastIdx = urlList.size() - 1;

                    dBitmap = cache.get(urlList.get(lastIdx));
                    if (dBitmap != null) {
                        cache.remove(urlList.get(lastIdx));
                    }

                    urlList.remove(lastIdx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }

    /**
     * Downloads an image into the disk cache on a background thread, decodes it like the load
     * methods do, and hands it to the listener on the main thread (null on failure). Nothing is
     * handed over once the task is cancelled.
     */
    public static class ImageLoadTask extends Thread {
        /**
         * Applied to both connecting and reading, in milliseconds. A stalled download fails after
         * this time, and the listener gets null unless the task was cancelled.
         */
        private static final int timeoutMillis = 5000;

        /**
         * Read by shouldLoad to tell a duplicate request from a different one.
         */
        public String url;
        /**
         * Weak, so a running download does not keep a discarded view alive; only setDrawable reads
         * it.
         */
        private final WeakReference<ImageView> imageViewRef;
        private final int reqSizeX;
        private final int reqSizeY;
        private final ImageLoadListener listener;
        private final boolean usingFromCache;
        private final boolean isInterstitial;
        /**
         * Volatile because cancel can run on another thread than the one copying in download, and
         * the posted runnable reads it on the main thread.
         */
        private volatile boolean cancelled = false;

        public ImageLoadTask(String url, ImageView imageView, int reqSizeX, int reqSizeY, ImageLoadListener listener, boolean usingFromCache, boolean isInterstitial) {
            this.url = url;
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.reqSizeX = reqSizeX;
            this.reqSizeY = reqSizeY;
            this.listener = listener;
            this.usingFromCache = usingFromCache;
            this.isInterstitial = isInterstitial;
        }

        /**
         * Puts the placeholder on the view, which lets getTask find this task from the view.
         */
        public void setDrawable(Drawable drawable) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }

        /**
         * Sets the flag that download checks between buffers and that the posted runnable checks
         * before calling the listener. The argument only decides whether the thread is also
         * interrupted.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            if (mayInterruptIfRunning) {
                interrupt();
            }
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                // A cancel before the thread runs skips the network entirely. A failed or
                // cancelled download leaves bitmap null.
                if (!cancelled && download()) {
                    // Decodes the file just written through the same path as a disk hit, so
                    // sampling follows the choice of whoever created the task.
                    bitmap = decodeBitmap(url, reqSizeX, reqSizeY, false, usingFromCache, isInterstitial);
                }
            } catch (Exception e) {
                Logger.logException(Thread.currentThread(), e);
            }

            final Bitmap result = bitmap;
            // Built the same way the load methods build their keys, so the next load finds this
            // bitmap in memory. It is cached even after a cancel; only the listener call is
            // suppressed.
            final String key = isInterstitial ? url + cacheSuffix : url;
            // The memory cache and the listener are only touched on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (result != null) {
                            if (cache == null) {
                                cache = new WeakHashMap<String, Bitmap>();
                            }
                            cache.put(key, result);
                        }
                        if (!cancelled && listener != null) {
                            listener.onImageLoaded(result);
                        }
                    } catch (Exception e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
            });
        }

        /**
         * Writes the image to the file getCachedFilePath looks for. The body goes to a temporary
         * file first, so a partial download is never taken for a cached image.
         */
        private boolean download() {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            File tempFile = null;
            boolean done = false;
            try {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/igaw/cache");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // This is the name getCachedFilePath derives, so decodeBitmap finds the finished
                // file.
                String filename = isInterstitial ? md5(url + cacheSuffix) : md5(url);
                if (filename == null || filename.length() == 0) {
                    return false;
                }

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);

                int status = conn.getResponseCode();
                // Any status outside 200 to 299 is a failure, and no file is created.
                if (status < 200 || status >= 300) {
                    Logger.logDebug(Thread.currentThread(), "image download failed, status " + status + " : " + url);
                    return false;
                }

                in = conn.getInputStream();
                // createTempFile adds a unique part to the name, so two tasks for the same url do
                // not write into one temporary file.
                tempFile = File.createTempFile(filename, ".tmp", dir);
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // done is still false here, so the finally block deletes the partial temporary
                    // file.
                    if (cancelled) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
                // Closing before the rename moves a complete file. Setting out to null stops the
                // finally block from closing it a second time.
                out.close();
                out = null;

                File cacheFile = new File(dir, filename);
                // The old copy is removed so the rename can take its place. If the rename still
                // fails, done stays false and the temporary file is deleted.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                done = tempFile.renameTo(cacheFile);
            } catch (Exception e) {
                Logger.logException(Thread.currentThread(), e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.logException(Thread.currentThread(), e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (!done && tempFile != null) {
                    tempFile.delete();
                }
            }
            return done;
        }
    }
}
