/*
 * Binds the game fragment's loader and its yes and no buttons from an inflated view, and clears
 * those fields again. inject must run before the fragment reads the fields, and reset runs once
 * the fragment's view is gone. Both buttons are wired to the same onDecisionClick handler.
 */
package com.welnotec.fragments;

import android.view.View;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class MatchGameFragmentBase$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.MatchGameFragmentBase target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_match_game_loader, "field 'loader'");
    target.loader = (com.welnotec.widgets.LoaderLayout) view;
    // The fragment tells the two buttons apart by the Decision tag it sets on each one after
    // injection.
    view = finder.findRequiredView(source, R.id.fr_match_game_yes, "field 'yes' and method 'onDecisionClick'");
    target.yes = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onDecisionClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.fr_match_game_no, "field 'no' and method 'onDecisionClick'");
    target.no = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onDecisionClick(p0);
        }
      });
  }

  /**
   * Nulls every injected view so the fragment keeps no view references after its view is
   * destroyed.
   */
  public static void reset(com.welnotec.fragments.MatchGameFragmentBase target) {
    target.loader = null;
    target.yes = null;
    target.no = null;
  }
}
