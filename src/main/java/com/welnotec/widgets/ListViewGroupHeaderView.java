package com.welnotec.widgets;

import android.content.Context;

/**
 * Group header of a sectioned (sticky header) list: the list header title view.
 */
public class ListViewGroupHeaderView extends ListHeaderView {

    public ListViewGroupHeaderView(Context context) {
        super(context);
    }
}
