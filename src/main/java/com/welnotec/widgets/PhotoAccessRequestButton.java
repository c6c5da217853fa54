/*
 * A frame around a LoaderLayout inflated from a layout resource. The frame uses the LoaderLayout's
 * empty view as a waiting state and its content as the normal state. The empty message color can
 * be set from XML, and setShowWaiting switches state and toggles this frame's enabled flag.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import lt.telnolor.welnotec.R;

public class PhotoAccessRequestButton extends FrameLayout {

    private LoaderLayout root;

    public PhotoAccessRequestButton(Context context) {
        super(context);
        init(null);
    }

    public PhotoAccessRequestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PhotoAccessRequestButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Without attaching to the parent, inflate returns the layout root itself, so it can be
        // cast to LoaderLayout and configured before addView.
        root = (LoaderLayout) LayoutInflater.from(getContext()).inflate(R.layout.photo_access_request_button, this, false);
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PhotoAccessRequestButton, 0, 0);
            // With no attribute set, the LoaderLayout's current message color is kept.
            root.setEmptyMessageTextColor(a.getColor(R.styleable.PhotoAccessRequestButton_emptyMessageColor, root.getEmptyMessageColor()));
            a.recycle();
        }
        addView(root);
    }

    public void setShowWaiting(boolean isWaiting) {
        // Waiting shows the empty view and disables this frame. setEnabled changes only this
        // frame's own state, not that of the inner views.
        root.setLayout(isWaiting ? LoaderLayout.LAYOUT_EMPTY_VIEW : LoaderLayout.LAYOUT_CONTENT);
        setEnabled(!isWaiting);
    }
}
