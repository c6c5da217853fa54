/*
 * A base list screen that puts a paging list view inside a loader layout and a pull-to-refresh
 * container, and switches the loader between its content and empty layouts from the adapter's item
 * count. onCreateView inflates and binds the views only while loaderView is still null, then
 * attaches pull-to-refresh on every call. setAdapter wraps the adapter in an AdapterWrapper and
 * registers itemsChangedObserver on it, so its change notices re-run refreshLoaderView. Subclasses
 * supply createAdapter and may override the load and refresh callbacks, which do nothing here.
 */
package com.welnotec.fragments.components;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import butterknife.ButterKnife;

import com.commonsware.cwac.adapter.AdapterWrapper;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.LoaderListView;

import lt.telnolor.welnotec.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class MyListFragment extends SubBaseFragment implements LoaderListView.OnListViewLoadListener,
		OnRefreshListener {

	LoaderLayout loaderView;
	LoaderListView listView;
	PullToRefreshLayout pullToRefreshLayout;

	/**
	 * Defaults to true, so a missing or empty adapter shows the empty layout.
	 */
	private boolean enableEmptyMessage = true;
	private ListAdapter listAdapter;
	private AdapterWrapper adapterWrapper;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Later calls reuse the views bound the first time, because ButterKnife.reset runs only in
		// onDestroy, not in onDestroyView.
		if (loaderView == null) {
			final View view = inflater.inflate(R.layout.loader_list_view, container, false);
			ButterKnife.inject(this, view);
			listView.setOnListViewLoadListener(this);
			setAdapter(createAdapter());
		}

		// The same layout is returned on each call, so onDestroyView must first detach it from its
		// old parent.
		ActionBarPullToRefresh.from(getMainActivity()).theseChildrenArePullable(listView).listener(this)
				.setup(pullToRefreshLayout);
		return pullToRefreshLayout;
	}

	protected abstract ListAdapter createAdapter();

	@Override
	public void onListViewLoad(final int page, final LoaderListView loader) {
	}

	protected void setAdapter(final ListAdapter adapter) {
		// The observer leaves the old wrapper first, so the old adapter's changes no longer move
		// the loader view.
		if (adapterWrapper != null) {
			adapterWrapper.unregisterDataSetObserver(itemsChangedObserver);
		}

		// Must be set before refreshLoaderView, which reads it. A null adapter shows layout 1
		// unless the empty message is disabled. Also set before the list's first page request:
		// listeners read getAdapter() in isCanceled(), which Volley calls from its own threads.
		listAdapter = adapter;

		if (adapter == null) {
			adapterWrapper = null;
			listView.setAdapter(null);
		} else {
			adapterWrapper = new AdapterWrapper(adapter);
			adapterWrapper.registerDataSetObserver(itemsChangedObserver);
			listView.setAdapter(adapter);
		}
		refreshLoaderView();
	}

	protected void setEmptyView(final View view) {
		loaderView.setEmptyView(view);
	}

	public void setEmptyView(final View emptyView, final int width, final int height, final int gravity) {
		loaderView.setEmptyView(emptyView, width, height, gravity);
	}

	public LoaderListView getListView() {
		return listView;
	}

	public ListAdapter getAdapter() {
		return listAdapter;
	}

	public PullToRefreshLayout getPullToRefreshLayout() {
		return pullToRefreshLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching lets onCreateView hand the same layout to a new container without it still
		// having a parent.
		Utils.removeFromParent(pullToRefreshLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ButterKnife.reset(this);
	}

	/**
	 * Both a data change and an invalidation re-check which loader layout to show.
	 */
	private DataSetObserver itemsChangedObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refreshLoaderView();
		}

		@Override
		public void onInvalidated() {
			refreshLoaderView();
		}
	};

	@Override
	public void onRefreshStarted(final View view) {
	}

	/**
	 * Does nothing before the views are bound or after they are reset. With the empty message on,
	 * an adapter of 0 items gives LAYOUT_EMPTY_VIEW and one of 3 items gives LAYOUT_CONTENT; with
	 * it off, content shows whatever the count.
	 */
	protected void refreshLoaderView() {
		if (loaderView != null) {
			// layout 2 shows the list, layout 1 is used while there is nothing to show
			if (!enableEmptyMessage) {
				loaderView.setLayout(LoaderLayout.LAYOUT_CONTENT);
			} else if (listAdapter == null) {
				loaderView.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
			} else {
				loaderView.setLayout(listAdapter.getCount() != 0 ? LoaderLayout.LAYOUT_CONTENT : LoaderLayout.LAYOUT_EMPTY_VIEW);
			}
		}
	}

	/**
	 * The new setting is applied at once rather than at the next data change.
	 */
	public void setEnableEmptyMessage(final boolean enableEmptyMessage) {
		this.enableEmptyMessage = enableEmptyMessage;
		refreshLoaderView();
	}

	/**
	 * Needs the views bound: pullToRefreshLayout is null before the first onCreateView and after
	 * onDestroy.
	 */
	public void setPullToRefreshEnabled(final boolean enabled) {
		pullToRefreshLayout.setEnabled(enabled);
	}

	public LoaderLayout getLoaderView() {
		return loaderView;
	}
}
