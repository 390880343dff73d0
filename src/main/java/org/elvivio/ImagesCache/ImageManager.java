/*
 * Downloads images over HTTP or HTTPS, checks and optionally downsizes them, and stores each one
 * as a PNG file named by the MD5 hex of its URL, either in the app's private internal storage or
 * under a hidden folder on external storage. The four-argument put drives the flow: contains
 * checks for an existing file, fetchImage reads the body into a size-capped buffer and decodes it,
 * size checks and shrinkImage follow, and put(url, bitmap) hands the result to writeFile. get and
 * lookupFile read the same hashed file back. A soft-reference memory map sits in front of the
 * files only when the static ENABLE_CACHE flag is set, which it is not here. All URL hashing goes
 * through one shared MessageDigest, reached only through synchronized methods.
 */
package org.elvivio.ImagesCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;

/*
 * this class support MULTI-THREAD
 */
public class ImageManager implements ImageCache {

    private static final String TAG = "ImageManager";
    /**
     * Gates the diagnostic Log calls across the class, including those in the static shrinkImage.
     */
    private static final boolean LOGD = true;
    /**
     * Both timeouts are applied to each request's own params in fetchImage, not to the shared
     * client.
     */
    private static final int CONNECTION_TIMEOUT_MS = 10 * 1000;  // 10 sec
    private static final int SOCKET_TIMEOUT_MS = 10 * 1000;  // 10 sec

    /**
     * One digest shared by all threads; getMd5 and getHashString are synchronized so one URL's
     * update and digest are never interleaved with another's.
     */
    private MessageDigest mDigest;
    /**
     * Built by getHttpsClient, which returns null if its setup throws.
     */
    private HttpClient mClient;
    /**
     * Used for internal file I/O, fileList and the display density in shrinkImage; setContext can
     * swap it after construction.
     */
    private Context mContext;

    /**
     * Created only when ENABLE_CACHE is set and null otherwise, so every access sits behind that
     * flag.
     */
    private Map<String, SoftReference<Bitmap>> mCache;
    /**
     * Static, so it governs every instance: the memory-map branches and the bitmap recycling in
     * the four-argument put both depend on it.
     */
    private static boolean ENABLE_CACHE = false;

    /**
     * Ends with a slash so a hashed file name can be appended directly.
     */
    private String mSdcardStorage = null;
    /**
     * Chooses the store for existFile, lookupFile, writeFile and clear; cleanup always works on
     * internal files, while clearCache and clearCacheFromOldFiles always work on the external
     * path.
     */
    private boolean mUseInternalMemory = true;

    public ImageManager(Context context, boolean useInternalStorage) {
        mContext = context;


        // init image in-memory cache system
        if (ENABLE_CACHE) mCache = new HashMap<String, SoftReference<Bitmap>>();

        // mClient is still null here, so getHttpsClient first creates a plain DefaultHttpClient to
        // borrow its connection manager and params.
        mClient = getHttpsClient(mClient);

        // use internal or external memory ?
        this.mUseInternalMemory = useInternalStorage;
        // Computed even in internal mode, because the external-only clearing methods read it
        // regardless, giving a path of the form external-root/.package/image_cache/.
        this.mSdcardStorage = Environment.getExternalStorageDirectory() + "/." + context.getPackageName() + "/image_cache/";

        try {
            // Failing in the constructor means later hashing never has to deal with a missing
            // algorithm.
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // this shouldn't happen, so just convert into runtime
            throw new RuntimeException("No MD5 algorithm.");
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Turns the digest into lowercase hex, two characters per byte, so MD5's 16 bytes give 32
     * characters; for the byte 0xA3 (-93 as a Java byte) the sign-extended shift masked with 0xf
     * yields a and the low nibble yields 3. Calling digest() also resets the digest, so the next
     * URL is hashed on its own.
     */
    private synchronized String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();

        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }

        return builder.toString();
    }

    /**
     * The URL's bytes in the platform default charset are hashed; the same URL always maps to the
     * same key, which serves as the cache file name everywhere.
     */
    private synchronized String getMd5(String url) {
        mDigest.update(url.getBytes());
        return getHashString(mDigest);
    }

    /**
     * Internal mode tests existence by opening the file, with FileNotFoundException meaning
     * absent, and the finally block closes the stream; external mode just asks File.exists.
     */
    private boolean existFile(String url) {
        FileInputStream fis = null;
        String hashedUrl = getMd5(url);

        try {
            if (mUseInternalMemory) {
                fis = mContext.openFileInput(hashedUrl);
                return true;
            } else {
                File imgFfile = new File(mSdcardStorage + hashedUrl);
                return imgFfile.exists();
            }

        } catch (FileNotFoundException ex) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }
    }

    /**
     * Returns null when the file is absent or when BitmapFactory cannot decode its contents; only
     * FileNotFoundException is caught here.
     */
    private Bitmap lookupFile(String url) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        String hashedUrl = getMd5(url);

        try {
            if (mUseInternalMemory) {
                fis = mContext.openFileInput(hashedUrl);
                bitmap = BitmapFactory.decodeStream(fis);
            } else {
                File imgFfile = new File(mSdcardStorage + hashedUrl);

                if (imgFfile.exists()) {
                    fis = new FileInputStream(imgFfile);
                    bitmap = BitmapFactory.decodeStream(fis);
                }
            }

        } catch (FileNotFoundException ex) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }

        return bitmap;
    }

    /**
     * Registers https on port 443 with an ExSSLSocketFactory and plain http on port 80 into the
     * given or new client's scheme registry, so the passed client is modified as well. Any
     * exception during setup is printed and yields null.
     */
    public static HttpClient getHttpsClient(HttpClient client){

        DefaultHttpClient ret = null;

        try {
            // Create a context that uses the default trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);

            SSLSocketFactory ssf = new ExSSLSocketFactory(sslContext);
            // Sets host name checking for https connections to the library's browser-compatible
            // mode.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            if (client == null) {
                client = new DefaultHttpClient();
            }

            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));



            // The new client gets a thread-safe connection manager over the scheme registry of the
            // passed or freshly created client's connection manager.
            ret = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(), sr), client.getParams());

        } catch (Exception ex) {
            ex.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Returns an ImageStatus whose bitmap is null for a non-200 response, an oversized body or an
     * undecodable one; shallRetryToLoad is cleared only for the oversized and out-of-memory cases.
     * I/O failures from the network or stream propagate to the caller.
     */
    public ImageStatus fetchImage(String url, int imgMaxSize) throws IOException {
        HttpGet request = new HttpGet(url);

        HttpConnectionParams.setConnectionTimeout(request.getParams(), CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(request.getParams(), SOCKET_TIMEOUT_MS);

        ImageStatus img = new ImageStatus();

        HttpResponse response;

        // fetch the image with the HTTP client
        try {
            // A ClientProtocolException is rewrapped so callers handle a single IOException type;
            // other IOExceptions pass through unchanged.
            response = mClient.execute(request);
        } catch (ClientProtocolException e) {

            Log.e(TAG, e.getMessage(), e);
            throw new IOException("fetchImage - Invalid client protocol.");
        }

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // pull content stream from response
            HttpEntity entity = response.getEntity();

            // Buffered because the loop below pulls one byte per read call.
            BufferedInputStream bis = new BufferedInputStream(entity.getContent(), 8 * 1024);

            // load image to ByteArrayBuffer
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

            // read bytes from stream
            while (true) {
                // With imgMaxSize 1000, a body of 999 bytes ends on -1 and is kept; a body of
                // exactly 1000 bytes also reaches length 1000, so it is treated as too big.
                int current = bis.read();

                // stop at end of stream or if we detect that the payload is too big
                if (current == -1 || baf.length() >= imgMaxSize) break;

                baf.append((byte) current);
            }

            if (LOGD) Log.d(TAG, "fetchImage - img size = " + baf.length() + " / url = " + url);

            // If the payload is too big, stop here !
            if (baf.length() >= imgMaxSize) {
                // The bitmap stays null, so put later turns statusOK false as well.
                bis.close();
                baf.clear();
                img.shallRetryToLoad = false;
                if (LOGD) Log.w(TAG, "fetchImage : " + url + " : too big");

                return img;
            }

            boolean success = false;

            // decodeByteArray returns null rather than throwing for data it cannot decode, so
            // success can be true with a null bitmap; the fallback below runs only after a thrown
            // error.
            try {
                // result stream to bitmap
                img.bitmap = BitmapFactory.decodeByteArray(baf.toByteArray(), 0, baf.length());
                success = true;
            } catch (OutOfMemoryError e) {
                img.shallRetryToLoad = false;
                if (LOGD) Log.w(TAG, "fetchImage - image too large ...");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The stream was already read to the end, so this decode reads the bytes kept in baf.
            if (!success) {
                if (LOGD) Log.d(TAG, "fetchImage - try to decode with lower resol");
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A sample size of 16 keeps one pixel in sixteen along each side, so a 3200x2400
                // image decodes as 200x150.
                o.inSampleSize = 16;
                img.bitmap = BitmapFactory.decodeByteArray(baf.buffer(), 0, baf.length(), o);
            }

            bis.close();
            baf.clear();

        } else {
            // Here statusOK stays true with a null bitmap; put treats the null bitmap as failure.
            Log.d(TAG, "fetchImage : " + url + " : NOK response: " + response.getStatusLine().getStatusCode());
            // the body is not read: release the connection
            request.abort();
        }

        return img;
    }

    /**
     * Returns a status object for one URL. A ignoredBitmapSize sets the smallest allowed side, and
     * shrinkToImageWidth of zero or less skips shrinking. When the memory cache is off, a stored
     * bitmap is recycled after writing, so the returned bitmap must not be drawn; cacheOK reflects
     * put(url, bitmap).
     */
    public ImageStatus put(String url, int shrinkToImageWidth, int ignoredBitmapSize, int imgMaxSize) {

        ImageStatus img = null;

        // An existing file short-circuits the network entirely; the returned status carries no
        // bitmap.
        if (contains(url) == true) {
            img = new ImageStatus();
            img.statusOK = true;
        } else {
            try {
                // fetch the image
                img = fetchImage(url, imgMaxSize);

            } catch (IOException e) {
                // Network failure is marked retryable, unlike the size failures below.
                img = new ImageStatus();
                img.statusOK = false;
                img.shallRetryToLoad = true;
                e.printStackTrace();
            }

            // check if result is valid / too small
            if (img.bitmap == null || !img.statusOK) {
                // Covers non-200 responses, oversized and undecodable bodies; shallRetryToLoad
                // keeps whatever fetchImage set.
                if (LOGD) Log.w(TAG, "Retrieved bitmap is null (too big, or failed to load)");
                img.statusOK = false;
            } else if (img.bitmap.getHeight() < ignoredBitmapSize || img.bitmap.getWidth() < ignoredBitmapSize) {
                // With ignoredBitmapSize 50, a 40x300 bitmap is rejected because either side below
                // the minimum is enough.
                img.statusOK = false;
                img.shallRetryToLoad = false;
                if (LOGD) Log.w(TAG, "Retrieved bitmap is too small");
            }

            // image too large ? then shrink it
            if (img.statusOK && shrinkToImageWidth > 0) {
                // shrinkImage returns null when either side exceeds 1024, so such images fail here
                // and are not retried.
                img.bitmap = shrinkImage(mContext, img.bitmap, shrinkToImageWidth);

                if (img.bitmap == null) {
                    img.statusOK = false;
                    img.shallRetryToLoad = false;
                    if (LOGD) Log.w(TAG, "Retrieved bitmap is too big, can't shrink");
                }
            }

            // img is valid, so store it in cache
            if (img.statusOK) {
                // put it in filesystem cache
                img.cacheOK = put(url, img.bitmap);

                // clear the bitmap to save mem
                if (!ENABLE_CACHE) img.bitmap.recycle();
            }
        }

        return img;
    }

    /**
     * writeFile handles a null bitmap or a failed file open by logging and returning, so this
     * still reports true in those cases; false comes only from an exception reaching the catch.
     */
    @Override
    public boolean put(String url, Bitmap img) {
        boolean res = true;

        try {
            // put the real asked picture
            if (ENABLE_CACHE)
                synchronized (this) {
                    mCache.put(url, new SoftReference<Bitmap>(img));
                }

            // write the big resolution picture to cache
            writeFile(url, img);

        } catch (Exception ex) {
            ex.printStackTrace();
            res = false;
        }

        return res;
    }

    public void put(String url, Bitmap img, int shrinkToSize) {

        if (img == null) {
            if (LOGD) Log.w(TAG, "Retrieved bitmap is null.");
        } else if (shrinkToSize > 0) {
            // get a shrunk picture
            Bitmap tmp = shrinkImage(mContext, img, shrinkToSize);

            // The original is recycled only when a different bitmap came back; if shrinkImage
            // returned null, img becomes null and writeFile logs and skips the write.
            if (tmp != img) img.recycle();
            img = tmp;
        }

        if (ENABLE_CACHE)
            synchronized (this) {
                mCache.put(url, new SoftReference<Bitmap>(img));
            }

        //write the big resolution picture to cache
        writeFile(url, img);
    }

    /**
     * Writes into the file named by the URL's hash; opening a FileOutputStream truncates any
     * earlier file for the same URL.
     */
    private void writeFile(String url, Bitmap bitmap) {
        FileOutputStream fos;

        if (bitmap == null) {
            if (LOGD) Log.w(TAG, "Can't write file. Bitmap is null.");

            return;
        }

        String hashedUrl = getMd5(url);

        try {
            if (mUseInternalMemory) {
                fos = mContext.openFileOutput(hashedUrl, Context.MODE_PRIVATE);
            } else {
                // check if SDCARD path exist, otherwise create it
                File imgFfile = new File(mSdcardStorage);
                // mkdirs creates the hidden package folder and image_cache together when neither
                // exists.
                if (!imgFfile.exists())
                    imgFfile.mkdirs();

                // create the new file
                fos = new FileOutputStream(new File(mSdcardStorage + hashedUrl));
            }

        } catch (FileNotFoundException ex) {
            if (LOGD) Log.w(TAG, "Error creating file.");
            ex.printStackTrace();
            return;
        }

        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);

        try {
            fos.close();
        } catch (IOException e) {
            if (LOGD) Log.w(TAG, "Could not close file.");
            /* Ignore */
        }
    }

    /**
     * Looks in the memory map first, then decodes the file; when the memory cache is off each call
     * decodes from storage again.
     */
    @Override
    public Bitmap get(String url) {
        SoftReference<Bitmap> ref = null;
        Bitmap bitmap = null;

        if (ENABLE_CACHE)
            synchronized (this) {
                ref = mCache.get(url);
            }

        if (ref != null) {
            // The garbage collector may clear a soft reference under memory pressure, in which
            // case the lookup falls through to the file.
            bitmap = ref.get();

            if (bitmap != null) {
                if (LOGD) Log.d(TAG, "image in memory cache");
                return bitmap;
            }
        }

        bitmap = lookupFile(url);

        if (ENABLE_CACHE) {
            if (bitmap != null)
                synchronized (this) {
                    mCache.put(url, new SoftReference<Bitmap>(bitmap));
                }

            return bitmap;
        } else if (bitmap != null) {
            if (LOGD) Log.d(TAG, "image in file cache");
            return bitmap;
        }

        return null;
    }

    /**
     * Checks only the file store, never the memory map.
     */
    public boolean contains(String url) {
        return existFile(url);
    }

    /**
     * Internal mode deletes every file in the app's private files directory, not just cached
     * images. External mode deletes plain files and then the folder, whose delete fails if
     * subfolders remain. Exceptions are printed and swallowed.
     */
    public void clear() {
        try {
            if (mUseInternalMemory) {
                // get a list of internal files
                String[] files = mContext.fileList();

                for (String item: files)
                    mContext.deleteFile(item);
            } else {
                // check if SDCARD path exist, yes then list files and delete them
                File folder = new File(mSdcardStorage);
                if (folder.exists()) {
                    File[] folderFileList = folder.listFiles();

                    for (int i = 0; i < folderFileList.length; i++)
                        if (folderFileList[i].isFile()) {
                            folderFileList[i].delete();
                            if (LOGD) Log.d(TAG, "delete file : " + folderFileList[i].toString());
                        }
                }
                // then delete folder
                folder.delete();

                if (LOGD) Log.d(TAG, "delete folder : " + folder.toString());
            }

            if (ENABLE_CACHE)
                synchronized (this) {
                    mCache.clear();
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always scans internal storage, whatever the storage mode. Files named by the hash of a
     * keeper URL survive; every other private file is deleted, and an empty set deletes them all.
     */
    public void cleanup(HashSet<String> keepers) {
        String [] files = mContext.fileList();
        HashSet<String> hashedUrls = new HashSet<String>();

        for (String imageUrl : keepers) {
            hashedUrls.add(getMd5(imageUrl));
        }

        // check if element is to be kept
        for (String file : files) {
            if (!hashedUrls.contains(file)) {
                if (LOGD) Log.i(TAG, "Deleting unused file: " + file);
                mContext.deleteFile(file);
            }
        }
    }

    /**
     * Exposes the same hash used as the cache file name.
     */
    public synchronized String getKeyFromUrl(String url) {
        return getMd5(url);
    }

    // ------------------------------------------------------
    public String getImageCachePath() {
        return mSdcardStorage;
    }

    // ------------------------------------------------------
    public static Bitmap shrinkImage(Context ctx, Bitmap bm, int maxSize) {
        // Returns null for a null bitmap, a zero side, or either side above 1024; otherwise scales
        // to the density-adjusted size on the longer side, keeping the aspect ratio.
        Bitmap rez = null;

        if (bm != null) {
            final int currentHeight = bm.getHeight();
            final int currentWidth = bm.getWidth();

            if (LOGD) Log.d(TAG, "shrinkImage - current picture size = h" + currentHeight + " x w" + currentWidth);

            if (currentHeight > 1024 || currentWidth > 1024)
                return rez;

            if (currentWidth == 0 || currentHeight == 0)
                return rez;

            int thumbsize = maxSize;

            final float densityMultiplier = ctx.getResources().getDisplayMetrics().density;

            // With maxSize 100 and density 2.0, thumbsize becomes 200.
            if (densityMultiplier != 1.0) {
                if (LOGD) Log.d(TAG, "shrinkImage - screen density is not 1.0, adjusting photo");
                thumbsize = Math.round(thumbsize * densityMultiplier);
            }

            int newWidth = thumbsize;
            int newHeight = thumbsize;
            boolean needToResize = false;

            // This flag only sets the sample size; the scaled size below is computed either way.
            if (currentHeight > thumbsize || currentWidth > thumbsize) {
                needToResize = true;
            }


            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

            // landscape
            if (currentHeight < currentWidth) {
                // sampleSize
                if (needToResize) {
                    factoryOptions.inSampleSize = Math.round(currentHeight / thumbsize);
                }
                // The product and division are integer operations before rounding; an 800-wide,
                // 400-high image with thumbsize 200 gives 200x100.
                newHeight = Math.round((thumbsize * currentHeight) / currentWidth);

                // portrait
            } else {
                // sampleSize
                if (needToResize) {
                    factoryOptions.inSampleSize = Math.round(currentWidth / thumbsize);
                }
                // Square and portrait images keep height at thumbsize; a 300-wide, 600-high image
                // with thumbsize 200 gives 100x200.
                newWidth = Math.round((thumbsize * currentWidth) / currentHeight);
            }

            if (LOGD) Log.d(TAG, "shrinkImage - NEW picture size = h" + newHeight + " x w" + newWidth);

            // Images already smaller than thumbsize are enlarged, since the target size is used
            // unconditionally.
            rez = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        }

        return rez;
    }

    /**
     * Deletes the external cache folder recursively even in internal mode; the memory map is
     * cleared only when enabled.
     */
    public void clearCache() {
        try {
            if (mCache != null && ENABLE_CACHE) mCache.clear();

            File folder = new File(mSdcardStorage);

            // then delete folder
            boolean res = deleteDirectory(folder);
            if (LOGD) Log.d(TAG, "cache images deleted = " + res);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes plain files in the external cache folder older than the given age; with one day
     * (86,400,000 ms), a file last changed two days ago is deleted. If the folder is absent,
     * listFiles returns null and the resulting exception is caught and printed.
     */
    public void clearCacheFromOldFiles(long maxFileAgeInMills) {
        try {
            File folder = new File(getImageCachePath());

            File[] files = folder.listFiles();



            for (File f : files)
                if (f.isFile())
                    if ((f.lastModified() + maxFileAgeInMills) < System.currentTimeMillis()) {
                        // File is too old --> delete it
                        f.delete();
                    }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // delete all files from a folder + the folder
    public boolean deleteDirectory(File path) {
        // Recurses into subfolders before deleting the path itself; the result is that final
        // delete, false if the path was absent or could not be removed.
        if( path.exists() ) {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }

        return( path.delete() );
    }


}
