package com.welnotec.widgets.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lt.telnolor.welnotec.R;

public class LoaderAdapter extends BaseAdapter {
    private final BaseAdapter wrapperAdapter;
    private boolean showLoader = true;

    public LoaderAdapter(BaseAdapter wrapperAdapter) {
        this.wrapperAdapter = wrapperAdapter;
        wrapperAdapter.registerDataSetObserver(new DelegateDataSetObserver());
    }

    @Override
    public int getCount() {
        return showLoader ? wrapperAdapter.getCount() + 1 : wrapperAdapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        return i < wrapperAdapter.getCount() ? wrapperAdapter.getItem(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i < wrapperAdapter.getCount() ? wrapperAdapter.getItemId(i) : 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return i < wrapperAdapter.getCount() ? wrapperAdapter.getView(i, view, viewGroup) : getLoaderView(view, viewGroup);
    }

    public View getLoaderView(View convertView, ViewGroup parent) {
        return convertView == null ? LayoutInflater.from(parent.getContext()).inflate(R.layout.base_listview_loader, parent, false) : convertView;
    }

    @Override
    public boolean hasStableIds() {
        return wrapperAdapter.hasStableIds();
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapperAdapter.getCount() && wrapperAdapter.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return position < wrapperAdapter.getCount() ? wrapperAdapter.getItemViewType(position) : wrapperAdapter.getViewTypeCount();
    }

    @Override
    public int getViewTypeCount() {
        return wrapperAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        return !showLoader && wrapperAdapter.isEmpty();
    }

    public boolean isShowLoader() {
        return showLoader;
    }

    public void setShowLoader(boolean showLoader) {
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
