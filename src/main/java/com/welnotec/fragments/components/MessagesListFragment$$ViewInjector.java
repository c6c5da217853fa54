package com.welnotec.fragments.components;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderListView;

import lt.telnolor.welnotec.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * Binds the views of the fragment layout to its fields and wires the clicks; each findRequiredView
 * throws if the id is missing from the inflated layout.
 */
public class MessagesListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MessagesListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_message_list_listview, "field 'loaderListView', method 'onItemClick', and method 'onItemLongClick'");
    target.loaderListView = (LoaderListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          // The parent is cast to ListView, so the view with this id must be a ListView; only the
          // position is passed on.
          target.onItemClick((ListView) p0, p2);
        }
      });
    ((AdapterView<?>) view).setOnItemLongClickListener(
      new AdapterView.OnItemLongClickListener() {
        @Override public boolean onItemLongClick(
          AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          return target.onItemLongClick((ListView) p0, p2);
        }
      });
    view = finder.findRequiredView(source, R.id.fr_message_empty_list_root, "field 'emptyView'");
    target.emptyView = view;
    view = finder.findRequiredView(source, R.id.fr_message_list_root, "field 'pullToRefreshLayout'");
    target.pullToRefreshLayout = (PullToRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.fr_message_list_meet_new_people, "method 'onMeetNewPeopleClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onMeetNewPeopleClick();
        }
      });
    view = finder.findRequiredView(source, R.id.fr_message_list_play_match_game, "method 'onPlayMatchGame'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onPlayMatchGame();
        }
      });
  }

  /**
   * Clears only the view fields; the listeners set in inject stay on the views.
   */
  public static void reset(MessagesListFragment target) {
    target.loaderListView = null;
    target.emptyView = null;
    target.pullToRefreshLayout = null;
  }
}
