/*
 * Adds sticky-header support to LoaderAdapter by passing each header call, with its position
 * unchanged, to the wrapped adapter.
 */
package com.welnotec.widgets.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyLoaderAdapter extends LoaderAdapter implements StickyListHeadersAdapter {

    private final StickyListHeadersAdapter stickyListHeadersAdapter;

    public StickyLoaderAdapter(BaseAdapter wrappedAdapter) {
        super(wrappedAdapter);
        // The wrapped adapter must also implement StickyListHeadersAdapter, or this cast throws
        // ClassCastException during construction.
        stickyListHeadersAdapter = (StickyListHeadersAdapter) wrappedAdapter;

    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        return stickyListHeadersAdapter.getHeaderView(i,view,viewGroup);
    }

    @Override
    public long getHeaderId(int i) {
        return stickyListHeadersAdapter.getHeaderId(i);
    }
}
