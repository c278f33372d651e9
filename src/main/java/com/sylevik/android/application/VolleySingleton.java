package com.sylevik.android.application;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds one Volley request queue and one image loader for the whole process.
 *
 * To use, invoke VolleySingleton.getInstance().getRequestQueue() or getImageLoader().
 */
public class VolleySingleton {

    /**
     * The number of decoded images the image loader keeps in memory.
     */
    private static final int IMAGE_CACHE_ENTRIES = 20;

    private static VolleySingleton sInstance = null;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * The queue is built from the application context, so the first getInstance call must come
     * after AycApplication.onCreate.
     */
    private VolleySingleton() {
        mRequestQueue = Volley.newRequestQueue(AycApplication.getAppContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<>(IMAGE_CACHE_ENTRIES);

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

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static VolleySingleton getInstance() {
        if (sInstance == null) {
            sInstance = new VolleySingleton();
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
