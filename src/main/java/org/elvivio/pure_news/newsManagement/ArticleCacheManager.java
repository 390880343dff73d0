/*
 * Keeps a disk cache of downloaded pages on external storage: fetchFile hashes the URI with MD5
 * into a 32-digit hex name, returns the cached path at once if a file of that name exists, and
 * otherwise downloads the page with a GET and copies the body into that file. The HTTP client and
 * the digest are made once per instance and reused by every call; getMd5 feeds the digest and
 * getHashString finishes it, which resets it for the next URI.
 */
package org.elvivio.pure_news.newsManagement;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ArticleCacheManager {

    private static final String TAG = "ArticleCacheManager";

    private static final int SOCKET_TIMEOUT_MS = 10000;
    private static final int CONNECTION_TIMEOUT_MS = 10000;

    private String mSdcardStorage;
    private HttpClient mClient;
    private MessageDigest mDigest;
    private Context mContext;

    public ArticleCacheManager(Context context) {
        mContext = context;
        mClient = new DefaultHttpClient();
        // The leading dot hides the cache folder by Unix naming convention, and the package name
        // gives each app its own folder.
        mSdcardStorage = Environment.getExternalStorageDirectory() + "/." + context.getPackageName() + "/file_cache/";
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            // Should never reach here.
            throw new RuntimeException("No MD5 algorithm.");
        }
    }


    /**
     * Returns the cache path, or throws IOException when the page could not be fetched or copied.
     */
    public String fetchFile(String fileUri) throws IOException {

        Log.i(TAG, "Fetching file: " + fileUri);

        //check if the file is already in the cache

        String fileUriHash = getMd5(fileUri);

        // The name depends only on the URI, so a given URI always maps to the same file, and two
        // URIs share an entry only if their MD5 values collide.
        File file = new File(mSdcardStorage + "/" + fileUriHash + ".html");

        // Only existence is checked; a failed copy leaves no file behind.
        if (!file.exists()) {

            HttpGet request = new HttpGet(fileUri);
            // Both limits are ten seconds, one for opening the connection and one for waiting on
            // data; a stall past either makes execute or the read loop throw.
            HttpConnectionParams.setConnectionTimeout(request.getParams(), CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(request.getParams(), SOCKET_TIMEOUT_MS);

            HttpResponse response;

            try {
                response = mClient.execute(request);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getMessage(), e);
                throw new IOException("Invalid client protocol.");
            }

            // Only 200 is accepted; a 404 or a 206 partial reply throws before any file is
            // created.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Non OK response: " + response.getStatusLine().getStatusCode());
            }

            BufferedOutputStream bos = null;
            try {
                HttpEntity entity = response.getEntity();


                BufferedInputStream bis = new BufferedInputStream(entity.getContent(), 8192);


                File f = new File(mSdcardStorage);
                // The result is ignored; if the directory can't be made, the FileOutputStream
                // below throws.
                f.mkdirs();

                File filename = new File(f, fileUriHash + ".html");
                filename.createNewFile();

                bos = new BufferedOutputStream(new FileOutputStream(filename));
                int read;
                byte[] data = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = bis.read(data)) > 0) {
                    bos.write(data, 0, read);
                }

                // close the streams
                bis.close();
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The connection and the file are let go, and a copy cut short is not kept, so a
                // later call fetches the page again.
                request.abort();
                file.delete();
                if (bos != null) bos.close();
                throw new IOException("Article not cached: " + e);
            }
            Log.i(TAG, "article now in cache");
        } else {
            Log.i(TAG, "already in cache");
        }

        // Returned on both paths, so callers get the same path whether the file was just written
        // or already there.
        return mSdcardStorage + "/" + fileUriHash + ".html";

    }

    private String getMd5(String url) {
        // getBytes uses the platform default charset, so that charset affects the hash of
        // non-ASCII URIs.
        mDigest.update(url.getBytes());
        return getHashString(mDigest);
    }

    private String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two hex digits, high nibble first; masking with 0xf drops the
            // sign, so the byte -1 gives "ff", and the 16 MD5 bytes give 32 characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }
}
