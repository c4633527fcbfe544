package com.igaworks.displayad.common.image;

import android.graphics.Bitmap;

/**
 * Receives a loaded image on the main thread; the bitmap is null when loading failed.
 */
public interface ImageLoadListener {

    void onImageLoaded(Bitmap bitmap);
}
