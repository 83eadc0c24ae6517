/*
 * Process-wide Application that keeps itself in a static field in onCreate, together with one
 * Volley request queue and an image loader built on that queue. getInstance returns null until
 * onCreate has run, so the other classes that reach the app through it, such as
 * O2OJsonRequest.commit and UserLocale, must be used after that. Requests enter the queue only
 * through addToRequestQueue and are cancelled in bulk by the tag that O2OJsonRequest.commit sets.
 * initializeRequestManager installs the instance that O2OJsonRequestManager.getInstance later
 * returns.
 */
package com.ixlatra.o2o.common;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    /**
     * LruCache without a sizeOf override counts entries, so this holds 20 bitmaps whatever their
     * byte size.
     */
    private static final int BITMAP_CACHE_SIZE = 20;

    private static AppController sInstance;

    protected String mAppType;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public static AppController getInstance() {
        return sInstance;
    }

    // True when the app talks to the simulate (test) services rather than the production ones,
    //   as set by R.bool.o2o_simulate_environment.
    public static boolean isInSimulateEnvironment() {
        return sInstance.getResources().getBoolean(R.bool.o2o_simulate_environment);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the queue is built, so getInstance is valid for the rest of the process once
        // onCreate has run.
        sInstance = this;
        mRequestQueue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // Keyed by the string ImageLoader passes in; once 20 entries are held, the least
            // recently used bitmap is dropped.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    // Only called in emulated process environments (see TaAppController.onTerminate).
    @Override
    public void onTerminate() {
        super.onTerminate();

        // Stops the queue's dispatcher threads, so nothing queued afterwards is sent.
        mRequestQueue.stop();
    }

    protected void initializeRequestManager(O2OJsonRequestManager requestManager) {
        // Writes the manager's static field directly; until this runs,
        // O2OJsonRequestManager.getInstance returns null.
        O2OJsonRequestManager.sInstance = requestManager;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Package-private, so only code in this package, such as O2OJsonRequest.commit, can enqueue.
     */
    void addToRequestQueue(Request<?> request) {
        mRequestQueue.add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // Matches the tag given at commit, either the request's name or the caller's own tag.
        mRequestQueue.cancelAll(tag);
    }
}
