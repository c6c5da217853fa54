/*
 * Static helpers shared across the app: type casts and array copies, conversion of request values
 * and Unix timestamps, network and display queries, keyboard and view-tree helpers, MD5 hex, image
 * size probes and naming of media files in the public Pictures folder. The helpers keep no state,
 * and each call works on its arguments alone.
 */
package com.welnotec.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.common.base.Function;
import com.welnotec.models.MediaFileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Folder under the public Pictures directory for camera shots and the chat image file cache.
     */
    private static final String MEDIA_DIRECTORY = "Welnotec";

    private Utils() {
    }

    /**
     * Returns the object cast to the class, or null if it is null or of another type.
     */
    public static <T> T as(Object object, Class<T> clazz) {
        // isInstance is false for null, so a null object gives null rather than an exception.
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }

    /**
     * Copies the array into a new array of the given type (e.g. Parcelable[] into Image[]). Null
     * gives null.
     */
    public static <T> T[] asArray(Object[] array, Class<T[]> arrayClass) {
        if (array == null) {
            return null;
        }
        // Arrays.copyOf stores each element in an array of arrayClass's component type. A
        // Parcelable[] holding Images gives an Image[] of the same length, and an element of
        // another type throws ArrayStoreException.
        return Arrays.copyOf(array, array.length, arrayClass);
    }

    /**
     * Reads an array written by Parcel.writeParcelableArray as an array of the given type.
     */
    public static <T extends Parcelable> T[] readTypedArray(Parcel in, Class<T[]> arrayClass) {
        // The component type's class loader lets the Parcel create the elements' own classes. A
        // null array read back gives null through asArray.
        Parcelable[] array = in.readParcelableArray(arrayClass.getComponentType().getClassLoader());
        return asArray(array, arrayClass);
    }

    /**
     * The function is applied only for its side effects; its results are dropped, and an empty
     * iterable does nothing.
     */
    public static <T> void applyToEach(Iterable<? extends T> items, Function<? super T, ?> function) {
        for (T item : items) {
            function.apply(item);
        }
    }

    /**
     * Converts a request value to its string form. Enums give their lower-case name (the form the
     * API uses, e.g. Gender.MALE gives "male"). Null gives null.
     */
    public static String parseString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Enum) {
            // Locale.ENGLISH keeps the lowering independent of the device language, so "I" never
            // turns into a dotless i.
            return ((Enum<?>) value).name().toLowerCase(Locale.ENGLISH);
        }
        return value.toString();
    }

    /**
     * Unix time in seconds.
     */
    public static int calendarToTimestamp(Calendar calendar) {
        // Milliseconds are divided and truncated: 1391169600500 ms gives 1391169600.
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    public static Calendar timestampToCalendar(int timestamp) {
        Calendar calendar = Calendar.getInstance();
        // 1000L makes the product a long; an int product would overflow for any current timestamp.
        calendar.setTimeInMillis(timestamp * 1000L);
        return calendar;
    }

    /**
     * The current Unix time in seconds.
     */
    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Rounded to the nearest pixel: 16 dp at density 1.5 gives 24 px, and 15 dp at 1.5 gives
        // 23 (22.5 rounded up).
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the drawable's bounds to the given height, with the width that keeps its intrinsic
     * aspect ratio (square if it has no intrinsic size).
     */
    public static void resizeDrawableBoundsHeight(Drawable drawable, int height) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so the width falls back to the height.
        int width = height;
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            // The float cast avoids integer division: a 200x100 drawable at height 50 gets width
            // 100, and 300x200 at height 50 gets 75.
            width = Math.round((float) intrinsicWidth * height / intrinsicHeight);
        }
        drawable.setBounds(0, 0, width, height);
    }

    public static int getWindowWidth(Context context) {
        return getWindowSize(context).x;
    }

    public static int getWindowHeight(Context context) {
        return getWindowSize(context).y;
    }

    private static Point getWindowSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // Both getWindowWidth and getWindowHeight read this size of the default display in pixels.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing has focus, the decor view still supplies the window token that
            // hideSoftInputFromWindow needs.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static View findViewById(View view, int id) {
        return view.findViewById(id);
    }

    public static void removeFromParent(View view) {
        // A null view, a view with no parent or one whose parent is not a ViewGroup is left as it
        // is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Top of the view in the coordinates of root, one of its ancestors.
     */
    public static int getRelativeTop(View view, View root) {
        int top = 0;
        View current = view;
        // Adds each view's top offset while walking up the parents, stopping at root without
        // adding root's own top. A view at 10 inside a parent at 30 under root gives 40. If root
        // is not an ancestor, the walk runs to the top of the view tree.
        while (current != null && current != root) {
            top += current.getTop();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return top;
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff drops the sign, so byte -1 prints as "ff"; every byte gives two
                // lower-case digits, 32 characters in all.
                builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support MD5 and UTF-8, so these checked exceptions
            // are only rethrown unchecked.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static Bitmap.CompressFormat getCompressFormatFromMime(String mime) {
        // Compared case-insensitively; null and any other type give JPEG.
        if ("image/png".equalsIgnoreCase(mime)) {
            return Bitmap.CompressFormat.PNG;
        }
        if ("image/webp".equalsIgnoreCase(mime)) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Width and height of an image file, read without decoding its pixels. A file that can't be
     * read gives the decoder's -1 (or 0) sizes.
     */
    public static Point getImageSize(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder returns no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Width and height of the image behind the uri (file or content), read without decoding its
     * pixels.
     */
    public static Point getImageSizeOrThrow(Context context, Uri uri) throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null as well as throw, so both cases reach the caller as
        // FileNotFoundException.
        if (inputStream == null) {
            throw new FileNotFoundException("Can't open " + uri);
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            return new Point(options.outWidth, options.outHeight);
        } finally {
            try {
                // A failure to close is ignored, since the sizes have already been read.
                inputStream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * A file with the given name in the app's media folder, which is created if missing. Throws
     * if the folder can't be created.
     */
    public static File getOutputMediaFile(String fileName) throws FileNotFoundException {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MEDIA_DIRECTORY);
        // mkdirs also creates missing parents; an existing folder skips the call.
        if (!mediaStorageDir.isDirectory() && !mediaStorageDir.mkdirs()) {
            throw new FileNotFoundException("Can't create directory " + mediaStorageDir.getAbsolutePath());
        }
        return new File(mediaStorageDir, fileName);
    }

    /**
     * Uri of a new, time-stamped file for the media type, e.g. image_20140131_120000.jpg.
     */
    public static Uri getOutputMediaUri(MediaFileType type) throws FileNotFoundException {
        // Locale.ENGLISH keeps the digits ASCII. The stamp has one-second resolution, so two calls
        // in the same second give the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        return Uri.fromFile(getOutputMediaFile(type.typeString + "_" + timeStamp + "." + type.fileExtension));
    }
}
