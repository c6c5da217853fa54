// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat
// .PullToRefreshLayout (not served by Maven): a FrameLayout that watches touches on its pullable
// descendants. A downward drag that starts on a pullable view scrolled to its top, and goes on for
// half that view's height, starts a refresh: the listener's onRefreshStarted(view) is called and
// the layout stays refreshing until setRefreshComplete(). No header is drawn.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    /**
     * Half the pullable view's height, the library's default, but fixed here, while the library
     * lets its Options change it.
     */
    private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

    private final int touchSlop;
    private View[] pullableViews;
    private OnRefreshListener refreshListener;
    private boolean refreshing;

    /** The pullable view a gesture started on and is ready for a pull, or null. */
    private View pullView;
    private float initialX;
    private float initialY;
    private boolean beingDragged;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Called by ActionBarPullToRefresh.SetupWizard.setup; null views make every child pullable. */
    public void setPullable(View[] views, OnRefreshListener listener) {
        pullableViews = views;
        refreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing) {
            resetTouch();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullView != null && !beingDragged) {
                    float dy = event.getY() - initialY;
                    float dx = event.getX() - initialX;
                    if (dy > touchSlop && dy > Math.abs(dx)) {
                        beingDragged = true;
                        initialY = event.getY();
                    } else if (-dy > touchSlop) {
                        // Scrolled up: this gesture is not a pull
                        pullView = null;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing) {
            resetTouch();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch
                startGesture(event);
                return pullView != null;
            case MotionEvent.ACTION_MOVE:
                if (pullView == null) {
                    return false;
                }
                float dy = event.getY() - initialY;
                if (!beingDragged) {
                    if (dy > touchSlop && dy > Math.abs(event.getX() - initialX)) {
                        beingDragged = true;
                        initialY = event.getY();
                    }
                    return true;
                }
                if (dy >= pullView.getHeight() * REFRESH_SCROLL_DISTANCE) {
                    View view = pullView;
                    resetTouch();
                    startRefresh(view);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                return true;
        }
        return pullView != null;
    }

    private void startRefresh(View view) {
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefreshStarted(view);
        }
    }

    private void startGesture(MotionEvent event) {
        resetTouch();
        initialX = event.getX();
        initialY = event.getY();
        pullView = findReadyView(initialX, initialY);
    }

    private void resetTouch() {
        pullView = null;
        beingDragged = false;
    }

    /** The pullable view under the point that is scrolled to its top, or null. */
    private View findReadyView(float x, float y) {
        if (pullableViews == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isReady(child, x, y)) {
                    return child;
                }
            }
            return null;
        }
        for (View view : pullableViews) {
            if (isReady(view, x, y)) {
                return view;
            }
        }
        return null;
    }

    private boolean isReady(View view, float x, float y) {
        if (view == null || view.getVisibility() != View.VISIBLE || view.canScrollVertically(-1)) {
            return false;
        }
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        View current = view;
        // Map the view's bounds into this layout's coordinates
        while (current != this) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            View parentView = (View) parent;
            rect.offset(current.getLeft() - parentView.getScrollX(), current.getTop() - parentView.getScrollY());
            current = parentView;
        }
        return rect.contains((int) x, (int) y);
    }
}
