/*
 * Loads images from URLs as Drawables, the same way as the cover loader but without framing. When
 * a context gives an external cache directory, fetchDrawable copies the downloaded bytes unchanged
 * into a file named after the URL's last path segment, then decodes that file. Otherwise it
 * decodes straight from the network. fetchDrawableOnThread always goes through fetchDrawable on a
 * new thread, then delivers the result through a Handler. The view is set only when the result is
 * a bitmap more than 120 px tall.
 */
package ru.quasatec.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {

    private static DrawableManager instance;
    private static final String TAG = DrawableManager.class.getSimpleName();

    private Context context;

    private SparseArray<String> cache = new SparseArray<String>();

    /**
     * Holds the URLs with a fetch in progress; a thread for a URL already listed exits and
     * delivers nothing.
     */
    private List<String> queued = Collections.synchronizedList(new ArrayList<String>());

    /**
     * fetchDrawable puts each decoded drawable here as a soft reference keyed by the full URL.
     */
    private final Map<String, SoftReference<Drawable>> drawableMap;

    public DrawableManager() {
        drawableMap = new HashMap<String, SoftReference<Drawable>>();
    }

    public DrawableManager(Context context) {
        this();
        setContext(context);
    }

    public static DrawableManager getInstance() {
        if (instance == null) {
            instance = new DrawableManager();
        }
        return instance;
    }

    public static DrawableManager getInstance(Context context) {
        DrawableManager instance = getInstance();
        instance.setContext(context);
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Blocks until it returns the drawable, or null on any failure; with retryCount 0 it retries
     * once after a null decode.
     */
    public Drawable fetchDrawable(String urlString, int retryCount) {
        Log.d(TAG, "image url:" + urlString);
        File cacheFile = null;
        Drawable drawable = null;
        try {
            if (context != null) {
                File directory = context.getExternalCacheDir();
                File cacheFileMarker = new File(directory, ".nomedia");
                if (directory != null && !cacheFileMarker.exists()) {
                	cacheFileMarker.createNewFile();
                }

                if (directory != null) {
                    // For a/b/photo.jpg the cache file is photo.jpg, so URLs that end in the same
                    // segment share one file.
                    String[] splittedUrl = urlString.split("/");
                    String filename = splittedUrl[splittedUrl.length - 1];
                    cacheFile = new File(directory, filename);
                    if (!cacheFile.exists()) {
                        Log.d(TAG, "Save image to cache: " + cacheFile.getAbsolutePath());
                        // The file is created before the download, so from then on it counts as a
                        // disk hit even if the copy fails.
                        cacheFile.createNewFile();
                        InputStream is = fetch(urlString);
                        OutputStream os = new FileOutputStream(cacheFile);

                        try {
                            // If the copy throws, both streams are still closed and the exception
                            // reaches the outer catch, which returns null. The partly written file
                            // stays, and a later decode of it either succeeds or leads to its
                            // deletion below.
                            IOUtils.copy(is, os);
                            os.flush();
                        } finally {
                            // Errors closing the network stream are ignored, while an error from
                            // os.close still goes to the outer catch.
                            IOUtils.closeQuietly(is);
                            os.close();
                        }

                    } else {
                        Log.d(TAG, "Hit to disk cache with file name: " + cacheFile.getName());
                    }
                }
            } else {
                Log.w(TAG, "Can't detect context, disk cache will be disabled");
            }

            if (cacheFile != null) {
                drawable = Drawable.createFromPath(cacheFile.getAbsolutePath());
            } else {
                InputStream is = fetch(urlString);
                drawable = Drawable.createFromStream(is, null);
                is.close();
            }
            if (drawable != null) {
                drawableMap.put(urlString, new SoftReference<Drawable>(drawable));
                Log.d(TAG, "got a thumbnail drawable: " + drawable.getBounds() + ", "
                        + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth()
                        + ", " + drawable.getMinimumHeight() + ","
                        + drawable.getMinimumWidth());
            } else {
                Log.w(TAG, "Could not get thumbnail");
                Log.w(TAG, "Retrying attempt to download thumbnail");
                if (cacheFile != null) {
                    // Deleting the file makes the retry download again instead of reading the same
                    // file.
                    cacheFile.delete();
                }
                // Only the first attempt retries, so a call makes at most two attempts.
                if (retryCount == 0) {
                    drawable = fetchDrawable(urlString, 1);
                }
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "fetchDrawable failed", e);
            drawable = null;
        } catch (IOException e) {
            Log.e(TAG, "fetchDrawable failed", e);
            drawable = null;
        } catch (Exception e) {
            Log.e(TAG, "fetchDrawable failed", e);
            drawable = null;
        }

        return drawable;
    }

    public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
        // Created on the calling thread, which therefore needs a Looper, normally the UI thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            	// A null result gives a null cover and takes the skip branch below.
            	BitmapDrawable cover = (BitmapDrawable)message.obj;
                // Images no taller than 120px are treated as placeholders and skipped
                if (imageView != null &&
                    cover != null &&
                    cover.getBitmap() != null &&
                    cover.getBitmap().getHeight() > 120) {
                	// For example, a bitmap 121 px tall is shown, while one 120 px tall leaves the
                	// view unchanged.
                	imageView.setImageDrawable(cover);
                } else {
                	System.out.println("from handle");
                	System.out.println("FAKE IMAGE!!!!!!!!!!!!!!!!!!");
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The fetch result goes to the handler only from the thread that claimed the URL
                // in queued.
                if (!queued.contains(urlString)) {
                    queued.add(urlString);
                    Drawable drawable = fetchDrawable(urlString, 0);
                    queued.remove(urlString);
                    Message message = handler.obtainMessage(1, drawable);
                    handler.sendMessage(message);
                }
            }
        };
        thread.start();
    }

    /**
     * Uses a new client for each call and returns the response body stream, which the caller
     * closes.
     */
    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }
}
