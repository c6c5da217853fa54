package com.welnotec.widgets;

import android.view.View;

/**
 * Receives the view together with its new and old bounds in pixels, in the order of
 * View.OnLayoutChangeListener.
 */
public interface OnLayoutChangedListener {
    void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
}
