/*
 * Binds the ten view fields of EditProfileFragment to the views with matching ids under a source,
 * and clears them again. inject looks up each id through the finder as a required view, using the
 * quoted field description when the lookup fails, then casts the view to the field's declared
 * type. reset nulls the same fields so the fragment keeps no view references. The fragment calls
 * ButterKnife.inject after inflating its layout and ButterKnife.reset in onDestroyView.
 */
package com.welnotec.fragments;

import android.view.View;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

// Generated code from Butter Knife. Do not modify!
public class EditProfileFragment$$ViewInjector {
  /**
   * Lookup order only decides which absent view is reported first. A view whose layout type
   * differs from the field type fails here at the cast with ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.EditProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_nick, "field 'nickView'");
    target.nickView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_email, "field 'emailView'");
    target.emailView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_password, "field 'passwordView'");
    target.passwordView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_gender_selector, "field 'genderView'");
    target.genderView = (com.welnotec.widgets.GenderSelectorView) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_birthday, "field 'birthdayView'");
    target.birthdayView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_country, "field 'countryView'");
    target.countryView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_city, "field 'cityView'");
    target.cityView = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_country_loader, "field 'countryLoader'");
    target.countryLoader = (com.welnotec.widgets.LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_city_loader, "field 'cityLoader'");
    target.cityLoader = (com.welnotec.widgets.LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_edit_profile_nick_chooser, "field 'nickChooser'");
    target.nickChooser = (android.widget.LinearLayout) view;
  }

  /**
   * Mirrors inject field for field. A field added to inject but not here stays set after the
   * fragment's view is destroyed.
   */
  public static void reset(com.welnotec.fragments.EditProfileFragment target) {
    target.nickView = null;
    target.emailView = null;
    target.passwordView = null;
    target.genderView = null;
    target.birthdayView = null;
    target.countryView = null;
    target.cityView = null;
    target.countryLoader = null;
    target.cityLoader = null;
    target.nickChooser = null;
  }
}
