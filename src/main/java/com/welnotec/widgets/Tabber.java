/*
 * A LinearLayout whose children act as mutually exclusive tabs. Each tracked child uses this
 * layout as its click listener, and a click deselects every tracked child, selects the clicked
 * one, stores it as current and reports it to the OnTabListener. The hierarchy-change callbacks
 * keep the tracked list in step as children are added or removed. The performClick overloads reach
 * a tab by view, child index or tag and click it with its sound muted.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class Tabber extends LinearLayout implements View.OnClickListener, ViewGroup.OnHierarchyChangeListener {

    private ArrayList<View> buttons = new ArrayList<View>();
    private OnTabListener listener = null;
    private View currentSelected = null;
    private final static String TAG = "Tabber";

    public Tabber(Context context) {
        super(context);
        init();
    }

    public Tabber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public Tabber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnHierarchyChangeListener(this);
        int childs = getChildCount();
        Log.d(TAG, "found Childs: " + childs);
        // Children present at construction are registered from last to first, so they enter the
        // list in reverse order.
        while (--childs >= 0) {
            initView(getChildAt(childs));
        }
    }

    private void initView(View v) {
        Log.d(TAG, "added button");
        v.setSelected(false);
        v.setOnClickListener(this);
        buttons.add(v);
    }

    public void clearChecks() {
        for (View view : buttons) {
            view.setSelected(false);
        }
        currentSelected = null;
    }

    @Override
    public void onClick(View v) {
        // Clearing first leaves the clicked child as the only selected tracked one, even when the
        // same tab is clicked twice.
        clearChecks();
        v.setSelected(true);
        currentSelected = v;
        if (listener != null) {
            listener.changedTab(v);
        }
    }

    public OnTabListener getOnTabListener() {
        return listener;
    }

    public void setOnTabListener(OnTabListener tabListener) {
        this.listener = tabListener;
    }

    public void performClick(final View button) {
        // Sound is muted only for this programmatic click and turned back on afterwards, so user
        // taps still sound.
        button.setSoundEffectsEnabled(false);
        button.performClick();
        button.setSoundEffectsEnabled(true);
    }

    public void performClick(final int index) {
        performClick(getChildAt(index));
    }

    public void performClick(final Object tag) {
        final int childsNum = getChildCount();
        for (int i = 0; i < childsNum; i++) {
            final View child = getChildAt(i);
            // Only the first child whose tag equals the given one is clicked; children without a
            // tag are skipped.
            if(child.getTag() != null && child.getTag().equals(tag)) {
                performClick(child);
                break;
            }
        }
    }

    @Override
    public boolean performClick() {
        // Clicking the layout itself selects its first child and always reports the click as
        // handled.
        performClick(0);
        return true;
    }

    public interface OnTabListener {
        public void changedTab(View button);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        initView(child);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        buttons.remove(child);
    }

    public View getCurrentSelected() {
        return currentSelected;
    }

    public int getCurrentSelectedIndex() {
        // Returns -1 when nothing is selected, since no child equals null.
        return indexOfChild(currentSelected);
    }
}
