/*
 * LruCache counts each entry by sizeOf, so its maximum size is a byte budget. Once it is passed,
 * the least recently used bitmaps are evicted first. The ImageCache methods cast the url to K and
 * use the same map.
 */
package com.welnotec.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * A bitmap memory cache limited by the bitmaps' size in bytes. With String keys it can also serve
 * as Volley's ImageLoader cache.
 */
public class BitmapLruCache<K> extends LruCache<K, Bitmap> implements ImageLoader.ImageCache {

    /**
     * @param maxSizeBytes total size of the cached bitmaps, in bytes
     */
    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        // Example: a 100×50 ARGB_8888 bitmap has 400 row bytes, so it counts as 20,000 bytes.
        return value.getRowBytes() * value.getHeight();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Bitmap getBitmap(String url) {
        return get((K) url);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put((K) url, bitmap);
    }
}
