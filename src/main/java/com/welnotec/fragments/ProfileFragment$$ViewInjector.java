/*
 * Binds the profile fragment's view fields to views found under a source through ButterKnife's
 * Finder, and clears them again. inject looks up each id, casts the view to the field's type and
 * stores it on the target. The edit-photo button also gets a click listener that calls the
 * fragment's onPhotoEditButton. Every lookup is required, so a layout missing any of these ids
 * makes inject fail with a message naming the field. reset nulls all eleven fields so a destroyed
 * layout is no longer referenced.
 */
package com.welnotec.fragments;

import android.view.View;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ProfileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.ProfileFragment target, Object source) {
    View view;
    // A widget of the wrong type under an id surfaces as a ClassCastException at the cast that
    // follows, not inside the finder.
    view = finder.findRequiredView(source, R.id.fr_profile_photos, "field 'photosPagerView'");
    target.photosPagerView = (com.welnotec.widgets.WelnotecViewPager) view;
    view = finder.findRequiredView(source, R.id.fr_profile_position, "field 'position'");
    target.position = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.fr_profile_info_container, "field 'infoContainer'");
    target.infoContainer = (android.widget.ViewFlipper) view;
    view = finder.findRequiredView(source, R.id.fr_profile_info, "field 'info'");
    target.info = (com.welnotec.widgets.WelnotecLinearLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_loader, "field 'loader'");
    target.loader = (com.welnotec.widgets.LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_no_photos_container, "field 'noPhotosContainer'");
    // Kept as a plain View, so any widget type is accepted for this id.
    target.noPhotosContainer = view;
    view = finder.findRequiredView(source, R.id.fr_profile_no_photos, "field 'noPhotos'");
    target.noPhotos = (com.welnotec.widgets.EmptyListView) view;
    view = finder.findRequiredView(source, R.id.fr_profile_bottom_bar, "field 'bottomBar'");
    target.bottomBar = (android.widget.FrameLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_photos_list, "field 'photosList'");
    target.photosList = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.fr_profile_photos_container, "field 'photosContainer'");
    target.photosContainer = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.fr_profile_edit_photo_button, "field 'editPhotoButton' and method 'onPhotoEditButton'");
    target.editPhotoButton = (android.widget.ImageButton) view;
    // The listener captures target, so clicks reach this fragment instance for as long as the view
    // lives.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onPhotoEditButton();
        }
      }
    );
  }

  /**
   * Reached through ButterKnife.reset in the fragment's onDestroyView; inject must run again
   * before the fields are used.
   */
  public static void reset(com.welnotec.fragments.ProfileFragment target) {
    target.photosPagerView = null;
    target.position = null;
    target.infoContainer = null;
    target.info = null;
    target.loader = null;
    target.noPhotosContainer = null;
    target.noPhotos = null;
    target.bottomBar = null;
    target.photosList = null;
    target.photosContainer = null;
    target.editPhotoButton = null;
  }
}
