/*
 * Binds the three views of the list layout to MyListFragment's package-private fields, and clears
 * them again. inject looks up each id in the source through the Finder, which reports a missing
 * view as required, and casts it to the field's type.
 */
package com.welnotec.fragments.components;

import android.view.View;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.LoaderListView;

import lt.telnolor.welnotec.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class MyListFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final MyListFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.loader_list_view_loader, "field 'loaderView'");
        target.loaderView = (LoaderLayout) view;
        view = finder.findRequiredView(source, R.id.loader_list_view_content, "field 'listView'");
        target.listView = (LoaderListView) view;
        view = finder.findRequiredView(source, R.id.loader_list_view_pulltorefresh, "field 'pullToRefreshLayout'");
        target.pullToRefreshLayout = (PullToRefreshLayout) view;
    }

    /**
     * Nulls the same three fields, so the fragment keeps no references to its views afterwards.
     */
    public static void reset(MyListFragment target) {
        target.loaderView = null;
        target.listView = null;
        target.pullToRefreshLayout = null;
    }
}
