/*
 * A TextView that passes its size changes on to any number of OnSizeChangedListeners. It calls
 * them in the order they were added, after the superclass has handled the change.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

public class WelnotecTextView extends TextView {

    private ArrayList<OnSizeChangedListener> onSizeChangedListeners = new ArrayList<OnSizeChangedListener>();

    public WelnotecTextView(Context context) {
        super(context);
    }

    public WelnotecTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WelnotecTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOnSizeChangedListener(OnSizeChangedListener listener) {
        // A listener already in the list, compared with equals, is not added a second time.
        if(!onSizeChangedListeners.contains(listener)) {
            onSizeChangedListeners.add(listener);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeOnSizeChangedListener(OnSizeChangedListener listener) {
        // Removing a listener that was never added changes nothing.
        onSizeChangedListeners.remove(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The list is iterated directly, so a listener must not add or remove listeners from
        // inside this callback.
        for(OnSizeChangedListener listener : onSizeChangedListeners) {
            listener.onSizeChanged(this, w,h,oldw,oldh);
        }
    }
}
