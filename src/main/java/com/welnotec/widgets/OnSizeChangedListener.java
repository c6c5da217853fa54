/*
 * Callback that receives a view with its new and previous width and height, as View.onSizeChanged
 * supplies them.
 */
package com.welnotec.widgets;

import android.view.View;

public interface OnSizeChangedListener {
    void onSizeChanged(View v, int w, int h, int oldW, int oldH);
}
