/*
 * A ScrollView with three additions. Listeners are told the old and new bounds whenever a layout
 * changes them. A scrollable flag, also settable from XML and true by default, refuses touch
 * gestures when false. An optional callback can claim touch events before the ScrollView decides
 * for itself.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import lt.telnolor.welnotec.R;

import java.util.ArrayList;

public class WelnotecScrollView extends ScrollView {
    private ArrayList<OnLayoutChangedListener> onLayoutChangedListeners = new ArrayList<OnLayoutChangedListener>();
    private OnInterceptTouchEvent onInterceptTouchEvent;

    private boolean scrollable = true;
    // Bounds of the previous layout pass. When onLayout runs, getLeft() and the rest already give
    // the new ones.
    private int ll, lt, lr, lb;

    /**
     * The other two constructors chain to this one, so the scrollable attribute is read however
     * the view is created.
     */
    public WelnotecScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WelnotecScrollView, 0, 0);
            setScrollable(ta.getBoolean(R.styleable.WelnotecScrollView_scrollable, true));
            ta.recycle();
        }
    }

    public WelnotecScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelnotecScrollView(Context context) {
        this(context, null);
    }

    public void addOnLayoutChangedListener(OnLayoutChangedListener listener) {
        if (!onLayoutChangedListeners.contains(listener)) {
            onLayoutChangedListeners.add(listener);
        }
    }

    public void removeOnLayoutChangedListener(OnLayoutChangedListener listener) {
        onLayoutChangedListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The old bounds are those of the previous pass, so listeners get both the old and the new
        // bounds.
        super.onLayout(changed, l, t, r, b);
        // Listeners are told only when the bounds changed. On the first such pass the old bounds
        // are all 0.
        if (changed) {
            for (OnLayoutChangedListener listener: onLayoutChangedListeners) {
                listener.onLayoutChanged(this, l, t, r, b, ll, lt, lr, lb);
            }
        }
        // Saved on every pass so the next change reports the most recent bounds.
        ll = l;
        lt = t;
        lr = r;
        lb = b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN refuses the gesture, so a view that cannot scroll takes
        // none of that touch stream.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !scrollable){
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting on ACTION_DOWN lets the children handle the whole gesture when
        // scrolling is turned off.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !scrollable) {
            return false;
        } else if (onInterceptTouchEvent != null) {
            // When the callback returns true the event is intercepted. Otherwise the ScrollView's
            // own check runs, which keeps its normal drag detection.
            return onInterceptTouchEvent.onInterceptTouchEvent(event) ? true : super.onInterceptTouchEvent(event);
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public OnInterceptTouchEvent getOnInterceptTouchEvent() {
        return onInterceptTouchEvent;
    }

    public void setOnInterceptTouchEvent(OnInterceptTouchEvent onInterceptTouchEvent) {
        this.onInterceptTouchEvent = onInterceptTouchEvent;
    }
}
