/*
 * Binds ProfileEditBaseFragment's views from an inflated layout and routes the submit button's
 * clicks to target.submit(). ButterKnife.Finder's findRequiredView fails with the given
 * description when an id is missing. reset nulls the three stored views.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class ProfileEditBaseFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.ProfileEditBaseFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_base_loader, "field 'loader'");
    target.loader = (LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_base_items_container, "field 'itemsContainer'");
    target.itemsContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_base_submit_loader, "field 'submitLoader'");
    target.submitLoader = (LoaderLayout) view;
    // The submit button itself is not stored; only its click listener is set.
    view = finder.findRequiredView(source, R.id.fr_profile_edit_base_submit, "method 'submit'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.submit();
        }
      });
  }
  public static void reset(com.welnotec.fragments.ProfileEditBaseFragment target) {
    target.loader = null;
    target.itemsContainer = null;
    target.submitLoader = null;
  }
}
