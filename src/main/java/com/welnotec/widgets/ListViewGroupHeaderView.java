package com.welnotec.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Group header of a sectioned (sticky header) list: the list header title view.
 */
public class ListViewGroupHeaderView extends ListHeaderView {

    public ListViewGroupHeaderView(Context context) {
        super(context);
    }

    public ListViewGroupHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewGroupHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
