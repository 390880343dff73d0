/*
 * Contract for a bitmap store keyed by URL: put reports success, get returns the bitmap.
 */
package org.elvivio.ImagesCache;

import android.graphics.Bitmap;

public interface ImageCache {
    public boolean put(String url, Bitmap bitmap);
    public Bitmap get(String url);
}
