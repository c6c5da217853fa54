/*
 * The hierarchy listener tags each direct child with a pointer to this layout, so the static
 * helpers can reach the layout from any of its children. At most one notification view is tracked.
 * Showing a new one removes the previous one and appends the new one as the last child. Releasing
 * a touch over the layout hides the notification while the event continues to the children.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.telnolor.welnotec.R;

/**
 * A vertical layout that can show an error notification; touching it hides the notification.
 */
public class NotificationLayout extends LinearLayout implements ViewGroup.OnHierarchyChangeListener {
    private View notification;

    public NotificationLayout(Context context) {
        this(context, null);
    }

    public NotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NotificationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        notification = null;
        setOrientation(VERTICAL);
        // The hierarchy callbacks fire only for direct children, so only those carry the pointer
        // tag.
        setOnHierarchyChangeListener(this);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The notification view is itself a child, so it is tagged too.
        child.setTag(R.id.notification_layout_pointer, this);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        child.setTag(R.id.notification_layout_pointer, null);
    }

    private void setNotification(View v) {
        if(notification != null) {
            removeView(notification);
        }

        notification = v;
        // Appending puts the notification below all existing children in this vertical layout.
        addView(notification, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void hideNotification() {
        if(notification != null) {
            removeView(notification);
        }
        // With nothing shown this only leaves the field null.
        notification = null;
    }

    public void showErrorNotification(CharSequence message) {
        // The layout root of notification_error must be a TextView. It is inflated without a
        // parent and attached later by setNotification.
        TextView v = (TextView) inflate(getContext(), R.layout.notification_error, null);
        v.setText(message);
        setNotification(v);
    }

    public void showErrorNotification(int res) {
        showErrorNotification(getResources().getString(res));
    }

    public static NotificationLayout getNotificationLayout(View v) {
        // This returns null for a view that is not a direct child of a NotificationLayout. The
        // static helpers below call methods on the result, so they need such a child.
        return (NotificationLayout)v.getTag(R.id.notification_layout_pointer);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void showErrorNotification(View v, CharSequence message) {
        getNotificationLayout(v).showErrorNotification(message);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void showErrorNotification(View v, int res) {
        getNotificationLayout(v).showErrorNotification(res);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void hideNotification(View v) {
        getNotificationLayout(v).hideNotification();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the release of a touch hides the notification. Returning super's result leaves the
        // event for the children as usual.
        if(ev.getAction() == MotionEvent.ACTION_UP) {
            hideNotification();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
