/*
 * A LinearLayout that reports each size change to its registered listeners, in the order they were
 * added, after the normal handling. Adding a listener that is already registered does nothing.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class WelnotecLinearLayout extends LinearLayout {

	private ArrayList<OnSizeChangedListener> onSizeChangedListeners = new ArrayList<OnSizeChangedListener>();

	@TargetApi(11)
	public WelnotecLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WelnotecLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WelnotecLinearLayout(Context context) {
		super(context);
	}

	public void addOnSizeChangedListener(OnSizeChangedListener listener) {
		if (!onSizeChangedListeners.contains(listener)) {
			onSizeChangedListeners.add(listener);
		}
	}

	public void removeOnSizeChangedListener(OnSizeChangedListener listener) {
		onSizeChangedListeners.remove(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (OnSizeChangedListener listener: onSizeChangedListeners) {
			// Each listener gets this layout plus the new and old width and height.
			listener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}
}
