/*
 * Binds the basic edit screen's views to the ProfileEditMainFragment fields by resource id and
 * attaches the submit button's click handler. inject looks up each view as required, casts it to
 * the field's type and stores it; the description string names the field or method in the error
 * when a view is not found. reset clears the same five fields so the fragment holds no views once
 * its layout is gone.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class ProfileEditMainFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.ProfileEditMainFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_edit_profile_placeholder, "field 'editProfilePlaceholder'");
    target.editProfilePlaceholder = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_full_name, "field 'fullName'");
    target.fullName = (EditText) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_looking_for, "field 'lookingFor'");
    target.lookingFor = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_submit_loader, "field 'submitLoader'");
    target.submitLoader = (LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_loader, "field 'loader'");
    target.loader = (LoaderLayout) view;
    // The submit button is not stored; its click listener only calls onSubmitClick on the target.
    view = finder.findRequiredView(source, R.id.fr_profile_edit_main_submit, "method 'onSubmitClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSubmitClick();
        }
      });
  }

  public static void reset(com.welnotec.fragments.ProfileEditMainFragment target) {
    target.editProfilePlaceholder = null;
    target.fullName = null;
    target.lookingFor = null;
    target.submitLoader = null;
    target.loader = null;
  }
}
