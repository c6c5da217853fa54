/*
 * Binds the two buttons of a GenderSelectorView after its layout is inflated, and clears them
 * again. inject looks up each button by resource id and casts it to Button, and reset sets both
 * fields back to null.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class GenderSelectorView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, GenderSelectorView target, Object source) {
    View view;
    // The quoted field name appears in the error ButterKnife raises when this id is missing from
    // the inflated hierarchy.
    view = finder.findRequiredView(source, R.id.gender_selector_male, "field 'male'");
    target.male = (Button) view;
    view = finder.findRequiredView(source, R.id.gender_selector_female, "field 'female'");
    target.female = (Button) view;
  }

  public static void reset(GenderSelectorView target) {
    target.male = null;
    target.female = null;
  }
}
