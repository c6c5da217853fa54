/*
 * Starts the app's shared objects when the process starts and exposes them through getInstance().
 * onCreate sets the static instance, starts the event bus, the REST queue and two image loaders
 * that share one memory cache, then starts the analytics, DSP and SDK singletons. The tracker is
 * created lazily on first request. Callers reach everything through getInstance(), which is null
 * until onCreate has run.
 */
package com.welnotec.main;

import android.app.Application;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welnotec.dsp.DspLib;
import com.welnotec.rest.RestQueue;
import com.welnotec.rest.WelnotecImageLoader;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.BitmapLruCache;
import com.welnotec.utils.Bus;

import java.io.File;

import lt.telnolor.telcoqsdk.TelcoqSDKManager;
import lt.telnolor.welnotec.R;

/**
 * Application object: holds the REST queue, the image loaders and the analytics tracker, and
 * starts the app-wide singletons. Everything is built in onCreate, on the main thread, because
 * RestQueue and Bus bind their handlers to the looper of the thread that builds them.
 */
public class MyApp extends Application {
    public static final boolean DEBUG = false;

    private static final String GA_TRACKING_ID = "UA-00000000-1";
    /**
     * Large images (previews, match game) load one at a time; thumbnails use Volley's default
     * pool of 4 threads.
     */
    private static final int IMAGE_THREADS_SINGLE = 1;
    private static final int IMAGE_THREADS_MULTI = 4;

    /**
     * Set once in onCreate; code that runs before it, such as a content provider's onCreate, sees
     * null.
     */
    private static MyApp instance;

    private RestQueue restQueue;
    private WelnotecImageLoader imageLoader;
    private WelnotecImageLoader imageLoaderMultiThread;
    private Tracker tracker;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Bus.init();

        restQueue = new RestQueue(this);
        restQueue.start();

        // Both loaders share one memory cache, 1/8 of the heap.
        ImageLoader.ImageCache imageCache = new BitmapLruCache<String>((int) (Runtime.getRuntime().maxMemory() / 8));
        // Each loader has its own Volley queue and its own disk cache folder under getCacheDir(),
        // "images" and "images_multi", so the two queues never write to the same cache files.
        imageLoader = new WelnotecImageLoader(this, newImageQueue("images", IMAGE_THREADS_SINGLE), imageCache);
        imageLoaderMultiThread = new WelnotecImageLoader(this, newImageQueue("images_multi", IMAGE_THREADS_MULTI), imageCache);

        // These run last, once every field the getters expose is already set.
        Analytics.init(this);
        DspLib.getInstance().init(this);
        TelcoqSDKManager.getInstance().init(this);
    }

    /**
     * Builds a Volley RequestQueue with a disk cache in the named subfolder of the app cache dir,
     * an HttpURLConnection network stack and the given number of network threads. It is started
     * before being returned, so requests added later run at once.
     */
    private RequestQueue newImageQueue(String cacheDirName, int threads) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), cacheDirName)),
                new BasicNetwork(new HurlStack()), threads);
        queue.start();
        return queue;
    }

    public RestQueue getRestQueue() {
        return restQueue;
    }

    public WelnotecImageLoader getImageLoader() {
        return imageLoader;
    }

    public WelnotecImageLoader getImageLoaderMultiThread() {
        return imageLoaderMultiThread;
    }

    /**
     * synchronized so that concurrent first calls still create only one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
        }
        return tracker;
    }

    /**
     * Uses the application context, so it can be called without an activity, but like any Toast it
     * must be called on a thread with a looper.
     */
    public void showOopsToast() {
        Toast.makeText(this, R.string.error_oops_short, Toast.LENGTH_LONG).show();
    }

    public void showNoInternetToast() {
        Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
    }
}
