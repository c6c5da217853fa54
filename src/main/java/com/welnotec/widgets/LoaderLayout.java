/*
 * The integer in layout selects which of the three children is visible, and refresh applies that
 * choice. addView is overridden so that any child other than the progress bar and empty view
 * becomes the single content view, replacing the previous one. The empty view defaults to a
 * centred message TextView, and XML attributes can set the starting state, the message and its
 * color. attachRestListener wraps a REST listener so that any outcome switches to the content view
 * before the call is forwarded.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;

import lt.telnolor.welnotec.R;

/**
 * A layout container for loading related data. Consists of 3 children: progress, empty view, content.
 *
 *
 * The content has to be set manually, although a convenience method for attaching a Rest listener is provided.
 *
 * @see {@link #attachRestListener(com.welnotec.rest.RestListener)}
 */
public class LoaderLayout extends FrameLayout {
    /**
     * Values accepted by setLayout. Any other value makes refresh hide the progress bar, the empty
     * view and the content.
     */
    public static final int LAYOUT_PROGRESS = 0;
    public static final int LAYOUT_EMPTY_VIEW = 1;
    public static final int LAYOUT_CONTENT = 2;

    private int layout;

    private final ProgressBar progressBar;
    private final TextView message;
    private View emptyView;
    private View content;

    public LoaderLayout(Context context) {
        this(context, null);
    }

    public LoaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the content is shown at once. At runtime the layout starts in the
        // progress state.
        layout = isInEditMode() ? LAYOUT_CONTENT : LAYOUT_PROGRESS;
        content = null;

        progressBar = new ProgressBar(context);
        // ViewGroup's two-argument addView goes through the overridden three-argument addView.
        // Because progressBar is already assigned, it is recognized there and not taken as
        // content.
        super.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_normal);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        message.setPadding(padding, 0, padding, 0);
        // At this point layout is progress or content, so setEmptyView adds the message hidden.
        setEmptyView(message);

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoaderLayout, 0, 0);
            // The XML attribute overrides the starting state. The state chosen above is the
            // default.
            setLayout(a.getInt(R.styleable.LoaderLayout_loaderLayout, layout));
            // By default hidden children still count when measuring, so switching between
            // progress, empty view and content does not change this layout's size.
            setMeasureAllChildren(a.getBoolean(R.styleable.LoaderLayout_measureAllChildren, true));
            setEmptyMessage(a.getText(R.styleable.LoaderLayout_emptyMessage));
            setEmptyMessageTextColor(a.getColor(R.styleable.LoaderLayout_emptyMessageColor, message.getCurrentTextColor()));
            a.recycle();
        }
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
        refresh();
    }

    /**
     * Content is null until a content child arrives through addView, so only that visibility is
     * guarded.
     */
    private void refresh() {
        progressBar.setVisibility(layout == LAYOUT_PROGRESS ? VISIBLE : GONE);
        emptyView.setVisibility(layout == LAYOUT_EMPTY_VIEW ? VISIBLE : GONE);
        if(content != null) {
            content.setVisibility(layout == LAYOUT_CONTENT ? VISIBLE : GONE);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The layout's own children also arrive here through super.addView. The requested index is
        // ignored, and every child is inserted at index 0.
        if (child == progressBar || child == emptyView) {
            super.addView(child, 0, params);
            return;
        }

        // Only one content view is kept, so adding another child removes the previous one.
        if(content != null) {
            removeView(content);
        }

        content = child;
        // Index 0 draws the content first, which places it beneath the progress bar and the empty
        // view.
        super.addView(content, 0, params);
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the visibilities once attached. The constructor only calls refresh when
        // attributes are given, so without this the progress bar could stay visible in edit mode.
        refresh();
    }

    /**
     * Each of the three outcomes switches to the content view before it is forwarded. isCanceled
     * is true only when the wrapped listener is a CancellableRestListener that reports itself
     * cancelled.
     */
    public <T> RestListener<T> attachRestListener(final RestListener<T> restListener) {
        assert restListener != null;
        return new SimpleRestListener<T>() {
            @Override
            public void onSuccess(T response) {
                LoaderLayout.this.setLayout(LoaderLayout.LAYOUT_CONTENT);
                restListener.onSuccess(response);
            }

            @Override
            public void onError(RestError error) {
                LoaderLayout.this.setLayout(LoaderLayout.LAYOUT_CONTENT);
                restListener.onError(error);
            }

            @Override
            public void onNoInternet() {
                LoaderLayout.this.setLayout(LoaderLayout.LAYOUT_CONTENT);
                restListener.onNoInternet();
            }

            @Override
            public boolean isCanceled() {
                return restListener instanceof CancellableRestListener && ((CancellableRestListener) restListener).isCanceled();
            }
        };
    }

    /**
     * Passing the message view to setEmptyView again restores it as the empty view if a custom one
     * had replaced it.
     */
    public void setEmptyMessage(CharSequence message) {
        this.message.setText(message);
        setEmptyView(this.message);
    }

    public void setEmptyMessage(int resId) {
        this.message.setText(resId);
        setEmptyView(this.message);
    }

    public void setEmptyMessageTextColor(int color) {
        message.setTextColor(color);
        setEmptyView(this.message);
    }

    public int getEmptyMessageColor() {
        return message.getCurrentTextColor();
    }

    public void setEmptyView(View emptyView) {
        setEmptyView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * Assigning emptyView before the add lets the overridden addView, which super.addView reaches,
     * recognize the view as the empty view. The new view takes its visibility from the current
     * state.
     */
    public void setEmptyView(View v, int width, int height, int gravity) {
        if(emptyView != null) {
            super.removeView(emptyView);
        }

        this.emptyView = v;
        super.addView(v, new FrameLayout.LayoutParams(width, height, gravity));
        emptyView.setVisibility(layout == LAYOUT_EMPTY_VIEW ? VISIBLE : GONE);
    }
}
