/*
 * Helpers for tests: texts walks a view tree and collects what it visibly displays, one text per
 * line. Gallery is a read-only content provider under the authority "gallery", whose two URIs the
 * profile tests return as images picked from a gallery.
 */
package com.welnotec.profile;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotec.ReadOnlyProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a gallery content provider, the texts a view shows. */
public final class As {
    private As() {
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View view) {
        // A TextView ends the recursion with its text and one newline, so a lone "Hi" gives
        // "Hi\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Only visible children count; views that are neither TextView nor ViewGroup add
            // nothing.
            if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** A gallery app's provider (authority "gallery"): content://gallery/N is a JPEG with no file extension. */
    public static class Gallery extends ReadOnlyProvider {
        /** Registers the provider and the bytes content://gallery/N opens to. */
        static void install() {
            Robolectric.setupContentProvider(Gallery.class, "gallery");
            for (int i = 1; i <= 2; i++) {
                // The nanoTime suffix makes the bytes of the two URIs differ.
                final byte[] bytes = ("picture " + i + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://gallery/" + i), () -> new ByteArrayInputStream(bytes));
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG, since the URIs carry no file extension to go by.
            return "image/jpeg";
        }
    }
}
