/*
 * Appends one loading row after the items of a wrapped adapter while showLoader is true. Positions
 * below the wrapped count go straight to the wrapped adapter. The extra position gets its own view
 * inflated from base_listview_loader, and changes in the wrapped adapter are forwarded to this
 * adapter's observers.
 */
package com.welnotec.widgets.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lt.telnolor.welnotec.R;

public class LoaderAdapter extends BaseAdapter {
    private final BaseAdapter wrappedAdapter;
    private boolean showLoader = true;

    public LoaderAdapter(BaseAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        wrappedAdapter.registerDataSetObserver(new DelegateDataSetObserver());
    }

    @Override
    public int getCount() {
        // With the loader on and 5 wrapped items, getCount is 6 and position 5 is the loader.
        return showLoader ? wrappedAdapter.getCount() + 1 : wrappedAdapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        return i < wrappedAdapter.getCount() ? wrappedAdapter.getItem(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i < wrappedAdapter.getCount() ? wrappedAdapter.getItemId(i) : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return i < wrappedAdapter.getCount() ? wrappedAdapter.getView(i, view, viewGroup) : getLoaderView(view, viewGroup);
    }

    public View getLoaderView(View convertView, ViewGroup parent) {
        // The loader has its own view type, so any convert view the list offers here is already a
        // loader view and is reused.
        return convertView == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.base_listview_loader, parent, false) : convertView;
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrappedAdapter.getCount() && wrappedAdapter.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The loader type is one past the wrapped types; for example, wrapped types 0 and 1 give
        // loader type 2, which fills getViewTypeCount's extra slot.
        return position < wrappedAdapter.getCount() ? wrappedAdapter.getItemViewType(position) : wrappedAdapter.getViewTypeCount();
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        // Never empty while the loader shows, so the list keeps the loader row instead of
        // switching to its empty view.
        return !showLoader && wrappedAdapter.isEmpty();
    }

    public boolean isShowLoader() {
        return showLoader;
    }

    public void setShowLoader(boolean showLoader) {
        // Notifies only when the value actually changes.
        if (showLoader != this.showLoader) {
            this.showLoader = showLoader;
            notifyDataSetChanged();
        }
    }

    private class DelegateDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
