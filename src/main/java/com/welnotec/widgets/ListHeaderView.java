/*
 * A header view that inflates a layout holding one title TextView and forwards each setText
 * overload to it, so callers can use the header like a text view.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ListHeaderView extends FrameLayout {

    TextView title;

    public ListHeaderView(Context context) {
        super(context);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each overload needs title to be bound already. Every constructor runs init, so this holds as
     * soon as the view exists.
     */
    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setText(CharSequence text, TextView.BufferType type) {
        title.setText(text, type);
    }

    public void setText(char[] text, int start, int len) {
        title.setText(text, start, len);
    }

    public void setText(int resid) {
        title.setText(resid);
    }

    public void setText(int resid, TextView.BufferType type) {
        title.setText(resid, type);
    }

    private void init() {
        // The layout is attached directly into this frame, which puts the title inside this view's
        // hierarchy for ButterKnife to find.
        inflate(getContext(), R.layout.widget_list_header, this);
        ButterKnife.inject(this);
    }
}
