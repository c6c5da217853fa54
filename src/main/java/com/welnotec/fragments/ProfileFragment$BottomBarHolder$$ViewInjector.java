/*
 * Binds the profile's bottom-bar holder to whichever bar layout is currently inflated. Every
 * lookup is optional, so a bar layout may lack any of these ids and the missing ones are skipped.
 * Two views are stored as fields. The other buttons only get click listeners that forward to the
 * holder's handlers. reset nulls the two stored fields, since no other view is kept on the holder.
 */
package com.welnotec.fragments;

import android.view.View;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ProfileFragment$BottomBarHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.ProfileFragment.BottomBarHolder target, Object source) {
    View view;
    // findOptionalView returns null for an absent id, so this field is null whenever the current
    // bar has no friend button; the holder's refreshFriendButton checks for that.
    view = finder.findOptionalView(source, R.id.fr_profile_change_friend_status_button);
    target.changeFriendStatus = (android.widget.ImageButton) view;
    // Listeners go only on views that exist; the same null check guards every button below.
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onChangeFriendStatusButtonClick();
          }
        }
      );
    }
    // Stored without a listener: refreshPhotosCount writes the remaining photo count into it.
    view = finder.findOptionalView(source, R.id.fr_profile_photos_button_num);
    target.photosButtonNum = (android.widget.TextView) view;
    // The info and photos buttons are not kept; setShowInfo finds them again by id on the bottom
    // bar to mark them selected.
    view = finder.findOptionalView(source, R.id.fr_profile_info_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onInfoButtonClick();
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.fr_profile_photos_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onPhotosButtonClick();
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.fr_profile_new_message_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onNewMessageButtonClick();
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.fr_profile_add_photo_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onAddPhotoButtonClick();
          }
        }
      );
    }
    // Delete, rotate and mark-as-main forward to handlers that act on the photo on the pager's
    // current page.
    view = finder.findOptionalView(source, R.id.fr_profile_photo_delete_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onPhotoDeleteButtonClick();
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.fr_profile_photo_rotate_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onPhotoRotateButton();
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.fr_profile_mark_as_main_button);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View p0
          ) {
            target.onMarkAsMainButton();
          }
        }
      );
    }
  }

  /**
   * The holder's destroy calls this before inflating a new bar, so these fields never point at
   * views of a removed layout.
   */
  public static void reset(com.welnotec.fragments.ProfileFragment.BottomBarHolder target) {
    target.changeFriendStatus = null;
    target.photosButtonNum = null;
  }
}
