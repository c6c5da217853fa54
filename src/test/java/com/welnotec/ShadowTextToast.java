/*
 * Robolectric shadow, enabled by AppTestBase's @Config, that replaces Toast.makeText so tests can
 * find a toast's text through its message view.
 */
package com.welnotec;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Toast.makeText as a device gives it at the app's target SDK 22: a text toast with its message view
 * (android.R.id.message). Robolectric's makes a toast with no view.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The toast is built by the parent shadow first, keeping its set-up; the TextView is then
        // attached as the toast's view.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
