/*
 * Looks up the fragment's loader layout and sticky-header list view by id through the ButterKnife
 * finder, casts each into the matching fragment field, and nulls both fields again in reset.
 */
package com.welnotec.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendSearchFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, FriendSearchFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.fr_friend_search_loader, "field 'loader'");
        target.loader = (LoaderLayout) view;
        view = finder.findRequiredView(source, R.id.fr_friend_search_listview, "field 'listView'");
        target.listView = (StickyListHeadersListView) view;
    }

    /**
     * Run when the fragment's view goes away, so the fragment no longer holds the destroyed views.
     */
    public static void reset(FriendSearchFragment target) {
        target.loader = null;
        target.listView = null;
    }
}
