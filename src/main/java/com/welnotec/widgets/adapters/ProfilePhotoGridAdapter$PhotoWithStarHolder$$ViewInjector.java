/*
 * Binds and clears the image field of a PhotoWithStarHolder: inject looks up the required view by
 * id in source and casts it, and reset nulls the field so the holder drops that view.
 */
package com.welnotec.widgets.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.welnotec.widgets.WelnotecNetworkImageView;

import lt.telnolor.welnotec.R;

public class ProfilePhotoGridAdapter$PhotoWithStarHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, ProfilePhotoGridAdapter.PhotoWithStarHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.profile_photo_grid_item_photo_with_star, "field 'image'");
    target.image = (WelnotecNetworkImageView) view;
  }

  public static void reset(ProfilePhotoGridAdapter.PhotoWithStarHolder target) {
    target.image = null;
  }
}
