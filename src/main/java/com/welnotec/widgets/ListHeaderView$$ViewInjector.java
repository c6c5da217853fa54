/*
 * Binds the single title TextView of a ListHeaderView from its inflated layout, and reset clears
 * it again.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ListHeaderView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, ListHeaderView target, Object source) {
    View view;
    // The layout must hold a TextView with this id, or the lookup fails.
    view = finder.findRequiredView(source, R.id.widget_list_header_title, "field 'title'");
    target.title = (TextView) view;
  }

  public static void reset(ListHeaderView target) {
    target.title = null;
  }
}
