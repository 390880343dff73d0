/*
 * Mutable outcome of one put attempt; flags start true, failures clear them.
 */
package org.elvivio.ImagesCache;

import android.graphics.Bitmap;

public class ImageStatus {
    public boolean shallRetryToLoad = true;
    public boolean statusOK = true;
    public boolean cacheOK = true;
    public Bitmap bitmap = null;
}
