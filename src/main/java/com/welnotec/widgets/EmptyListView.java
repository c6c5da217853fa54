package com.welnotec.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.telnolor.welnotec.R;

/**
 * Shown in place of an empty list: a message and up to two action buttons, both visible by
 * default. Button clicks go to the OnEmptyListButtonClickListener, which is handed this view.
 */
public class EmptyListView extends LinearLayout implements View.OnClickListener {

    public interface OnEmptyListButtonClickListener {
        void onButton1Click(View view);

        void onButton2Click(View view);
    }

    private TextView text;
    private Button button1;
    private Button button2;
    private OnEmptyListButtonClickListener onEmptyListButtonClickListener;

    public EmptyListView(Context context) {
        super(context);
        init();
    }

    public EmptyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(getContext(), R.layout.widget_empty_list, this);
        text = (TextView) findViewById(R.id.widget_empty_list_text);
        button1 = (Button) findViewById(R.id.widget_empty_list_button1);
        button2 = (Button) findViewById(R.id.widget_empty_list_button2);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
    }

    public void setText(int resId) {
        text.setText(resId);
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }

    public void setButton1Text(int resId) {
        button1.setText(resId);
    }

    public void setButton2Text(int resId) {
        button2.setText(resId);
    }

    public void setButton1Visible(boolean visible) {
        button1.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setButton2Visible(boolean visible) {
        button2.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnEmptyListButtonClickListener(OnEmptyListButtonClickListener listener) {
        onEmptyListButtonClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (onEmptyListButtonClickListener == null) {
            return;
        }
        if (v == button1) {
            onEmptyListButtonClickListener.onButton1Click(this);
        } else if (v == button2) {
            onEmptyListButtonClickListener.onButton2Click(this);
        }
    }
}
