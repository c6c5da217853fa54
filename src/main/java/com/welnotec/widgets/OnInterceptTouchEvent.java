/*
 * Single-method callback shaped like ViewGroup.onInterceptTouchEvent: takes a MotionEvent and
 * returns a boolean.
 */
package com.welnotec.widgets;

import android.view.MotionEvent;

public interface OnInterceptTouchEvent {
    public boolean onInterceptTouchEvent(MotionEvent event);
}
