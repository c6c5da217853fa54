/*
 * Shows one chat image above a relative timestamp, looking for the bitmap in three places in turn:
 * an in-memory LRU cache shared by all bubbles, a file on storage named from an MD5 of the uri
 * plus a MIME-derived extension, and finally a network fetch through the app's Volley image
 * loader. Whatever is decoded or downloaded goes through processBitmap. That method writes the
 * source to the file cache, scales a copy to the fixed bubble height, stores the copy in memory
 * and shows it. The requested uri is kept in lastUri/lastMime and as the ImageView tag, so results
 * that arrive for an earlier uri are dropped. Clicks report the local file when one exists,
 * otherwise the remote uri.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.Chat;
import com.welnotec.models.Image;
import com.welnotec.utils.BitmapLruCache;
import com.welnotec.utils.PararelAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import lt.telnolor.welnotec.R;

/**
 * Chat bubble showing an image and its time
 */
public class ChatBubbleImage extends LinearLayout implements View.OnClickListener, ImageLoader.ImageListener, ChatBubble {

    private static final String TAG = "ChatBubbleImage";

    /**
     * Held only weakly, so the shared cache can be collected once no bubble references it; each
     * bubble's bitmapCache field is the strong reference that keeps it alive.
     */
    private static WeakReference<BitmapLruCache<String>> globalBitmapCache = new WeakReference<BitmapLruCache<String>>(null);

    private BitmapLruCache<String> bitmapCache;

    private ImageView image;
    private TextView time;

    private int maxImageHeight;
    
    /**
     * Per-instance lock, so it serializes only the decodes started by this bubble, not decodes
     * across bubbles.
     */
    private final Object serialImageDecoderLock = new Object();

    public interface OnImageClickListener {
        void onImageClick(Image image);
    }

    /**
     * No-op default lets onClick call the listener without a null check until
     * setOnImageClickListener replaces it.
     */
    private OnImageClickListener onImageClickListener = new OnImageClickListener() {
        @Override
        public void onImageClick(Image image) {}
    };

    public ChatBubbleImage(Context context) {
        super(context);
        init();
    }

    public ChatBubbleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public ChatBubbleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Taking a strong reference here keeps the weakly held global cache alive for as long as
        // this bubble exists.
        bitmapCache = getGlobalBitmapCache();

        setOrientation(VERTICAL);
        setOnClickListener(this);
        setClickable(true);

        Context context = getContext();

        image = new ImageView(context);
        time = new TextView(context);

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        time.setTextAppearance(context, R.style.TextAppearance_ChatTime);

        maxImageHeight = getResources().getDimensionPixelSize(R.dimen.chat_bubble_image_height);
        
        // The image height is fixed to maxImageHeight, which matches the
        // height processBitmap scales to.
        addView(image, LayoutParams.WRAP_CONTENT, maxImageHeight);
        addView(time, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the live shared cache, or creates one with capacity 1048576 and publishes it through
     * a new weak reference; the strong local keeps the new cache from being collected before it is
     * returned.
     */
    private static BitmapLruCache<String> getGlobalBitmapCache() {
        BitmapLruCache<String> cache = globalBitmapCache.get();
        if (cache == null) {
            Log.d(TAG, "Created global bitmap cache");
            globalBitmapCache = new WeakReference<BitmapLruCache<String>>(cache = new BitmapLruCache<String>(
                    1048576));
        }
        return cache;
    }

    /**
     * Cache key and file name share this form, e.g. mime image/png gives md5(uri) + ".png"; a MIME
     * with no known extension yields a ".null" suffix through string concatenation.
     */
    private static String getFileNameFromUri(String uri, String mime) {
        String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return Utils.md5(uri) + "." + fileExtension;
    }

    /**
     * Relative time to now, rounded to minutes and abbreviated.
     */
    protected void setTime(Calendar time) {
        this.time.setText(DateUtils.getRelativeTimeSpanString(time.getTimeInMillis(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
    }

    private String lastUri;
    private String lastMime;

    /**
     * Tries the memory cache, then the stored file (decoded in the background), then the network;
     * each later step runs only when the earlier one finds nothing.
     */
    protected void setImageUrl(final String uri, String mime) {

        Log.d(TAG, "try to load image using uri");

        // override gif support
        if ("image/gif".equals(mime))
            mime = "image/png";

        lastUri = uri;
        lastMime = mime;

        // The tag records which uri this view currently wants; setImageBitmap compares against it
        // so a late result for an earlier uri is not shown.
        image.setTag(uri);

        if (TextUtils.isEmpty(uri)) {
            Log.d(TAG, "uri is empty");
            image.setImageResource(R.drawable.network_default_image);
        } else {
            final String filenameUri = getFileNameFromUri(uri, mime);
            // The memory cache holds already scaled bitmaps under the same key as the file.
            Bitmap mutableBitmap = bitmapCache.get(filenameUri);

            if (mutableBitmap == null) {
                Log.d(TAG, "bitmap not found on L2 cache");
                try {
                    File file = Utils.getOutputMediaFile(filenameUri);
                    Log.d(TAG, "search for file " + file.getAbsolutePath());
                    if (file.exists()) {
                        Log.d(TAG, "file exists, try to decode");
                        // Placeholder shown while the background decode runs; returning here skips
                        // the network request, and loadImageFromSD falls back to the network
                        // itself if decoding fails.
                        image.setImageResource(R.drawable.network_default_image);

                        loadImageFromSD(uri, file, mime);
                        
                        return;
                    }
                } catch (FileNotFoundException e) {
                    // If the media file can't be resolved, control falls through to the network
                    // fetch.
                    Log.d(TAG, "Can't access to file");
                }
            }

            if (mutableBitmap == null) {
                Log.d(TAG, "Bitmap was not found anywhere, try to load");
                // This bubble is the listener; onResponse ignores any reply whose url no longer
                // matches lastUri.
                MyApp.getInstance().getImageLoaderMultiThread().get(uri, ChatBubbleImage.this);
            } else {
                Log.d(TAG, "Bitmap was founded and attach to view");
                setImageBitmap(mutableBitmap, uri);
            }
        }
    }

    /**
     * Decodes the stored file off the UI thread, subsampled by the integer ratio of its height to
     * the bubble height. For example, a 2000px tall image with maxImageHeight 400 gives
     * inSampleSize 5, while an image shorter than the bubble gives 0, which BitmapFactory treats
     * as no subsampling.
     */
    private void loadImageFromSD(final String uri, File file, final String mime) {
        new PararelAsyncTask<File, Void, Bitmap>() {
            protected Bitmap doInBackground(File... params) {
                synchronized (serialImageDecoderLock) {
                    File f = params[0];
                    Point p = Utils.getImageSize(getContext(), f);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = p.y / maxImageHeight;

                    Log.d(TAG, "Loading image sampled by " + options.inSampleSize);

                    return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                }
            }

            // Runs on the UI thread. A failed decode falls back to the network. On success the
            // file already exists, so processBitmap skips rewriting it, and the decoded bitmap is
            // recycled because only the scaled copy is kept.
            protected void onPostExecute(Bitmap result) {
                if (result == null) {
                    MyApp.getInstance().getImageLoaderMultiThread().get(uri, ChatBubbleImage.this);
                    Log.d(TAG, "Failed decode");
                } else {
                    Log.d(TAG, "Image decoded success");

                    processBitmap(result, uri, mime);

                    result.recycle();
                }
            };

        }.defaultExecute(file);
    }

    /**
     * Changes the existing LayoutParams in place, so it needs init to have added both children
     * first.
     */
    @Override
    public void setDirection(Direction direction) {
        ((LinearLayout.LayoutParams) time.getLayoutParams()).gravity = direction.getGravity();
        ((LinearLayout.LayoutParams) image.getLayoutParams()).gravity = direction.getGravity();
    }

    @Override
    public void onClick(View v) {
        // Uses the uri and mime from the last setImageUrl call to rebuild the same file name the
        // image was cached under.
        try {
            // Opens the local copy when it was saved, and otherwise the remote uri.
            File file = Utils.getOutputMediaFile(getFileNameFromUri(lastUri, lastMime));
            onImageClickListener.onImageClick(file.exists() ? new Image(Uri.fromFile(file)) : new Image(lastUri));
        } catch (FileNotFoundException e) {
            onImageClickListener.onImageClick(new Image(lastUri));
        }
    }

    /**
     * Scales to exactly maxImageHeight while keeping the aspect ratio. For example, a 1200x800
     * bitmap with maxImageHeight 400 gets width 1200*400/800 = 600 and is drawn into a 600x400
     * bitmap. It must run on the UI thread because it updates the view.
     */
    private void processBitmap(Bitmap bitmap, String uri, String mime) {
        final String filenameUri = getFileNameFromUri(uri, mime);

        // The unscaled source is saved, so the file keeps full resolution for later subsampled
        // decodes and for the click-through.
        setBitmapToFileCache(bitmap, filenameUri, mime);

        int width = (int) (((float) bitmap.getWidth()) * maxImageHeight / bitmap.getHeight());

        Log.d(TAG, "put image into L2 cache and attach to view");
        
        // ARGB_4444 uses half the memory per pixel of ARGB_8888, at the cost of colour depth.
        Bitmap btm = Bitmap.createBitmap(width, maxImageHeight, Bitmap.Config.ARGB_4444);
        
        Canvas c = new Canvas(btm);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst=  new Rect(0, 0, width, maxImageHeight);
        c.drawBitmap(bitmap, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG));

        // Only the scaled copy goes into the memory cache.
        bitmapCache.put(filenameUri, btm);

        setImageBitmap(btm, uri);
    }

    /**
     * Writes at quality 80, which lossless formats such as PNG ignore. It skips the write when the
     * file already exists or external storage isn't mounted. Write and close failures are rethrown
     * unchecked, then logged to Crashlytics and swallowed, so display continues; a
     * FileNotFoundException from resolving the file is dropped silently.
     */
    private void setBitmapToFileCache(Bitmap bitmap, String filenameUri, String mime) {
        try {
            try {
                File file = Utils.getOutputMediaFile(filenameUri);
                if (file.exists()) {
                    Log.d(TAG, "image exists, no need to save");
                } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    Log.d(TAG, "External storage is not writable");
                } else {
                    Log.d(TAG, "file no exists, try to save");

                    FileOutputStream fOS = null;
                    try {
                        fOS = new FileOutputStream(file);
                        bitmap.compress(Utils.getCompressFormatFromMime(mime), 80, fOS);
                        Log.d(TAG, "image saved success");
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    } finally {
                        if (fOS != null)
                            try {
                                fOS.close();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                    }
                }
            } catch (FileNotFoundException e) {}
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows the bitmap only if the view's tag still equals the uri it was loaded for.
     */
    private void setImageBitmap(Bitmap bitmap, String uri) {
        if (image.getTag().equals(uri)) {
            BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
            bd.setAntiAlias(true);
            image.setImageBitmap(bitmap);
        }
    }

    /**
     * Volley can answer immediately with a null bitmap when the image isn't in its cache and call
     * again once it has one; the null case shows the placeholder in the meantime.
     */
    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        if (response.getRequestUrl().equals(lastUri)) {
            Bitmap bitmap = response.getBitmap();
            if (bitmap == null)
                image.setImageResource(R.drawable.network_default_image);
            else {
                Log.d(TAG, "image loaded and send to process");
                processBitmap(response.getBitmap(), lastUri, lastMime);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        Log.d(TAG, "an error occurred during load image", e);
        Crashlytics.logException(e);
        // Shows the error drawable and sends the failure to Crashlytics.
        image.setImageResource(R.drawable.network_error_image);
    }

    @Override
    public void setChat(Chat c) {
        // Binds the image from the chat's meta url and mime, then the timestamp.
        setImageUrl(c.meta.url, c.meta.mime);
        setTime(c.time);
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

}
