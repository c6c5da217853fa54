/*
 * Binds the side-menu layout to SideMenuFragment: inject stores seven views in the fragment's
 * fields and attaches click listeners that call the fragment's handler methods, and reset clears
 * those fields again. SideMenuFragment calls inject through ButterKnife.inject in onCreateView and
 * reset through ButterKnife.reset in onDestroyView, so the fields are non-null only while the
 * fragment's view exists. Two of the views get both a field and a listener, five get only a field,
 * and seven get only a listener.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.makeramen.roundedimageview.RoundedImageView;

import lt.telnolor.welnotec.R;

public class SideMenuFragment$$ViewInjector {
  /**
   * Each id is looked up in source, the inflated fragment view, through finder. Each cast assumes
   * the layout declares that widget type, so a mismatched widget type throws ClassCastException
   * here instead of failing later.
   */
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.SideMenuFragment target, Object source) {
    View view;
    // ButterKnife's findRequiredView fails when the id is absent, and the quoted text names the
    // field and method in that error. The text has no other use.
    view = finder.findRequiredView(source, R.id.side_menu_chat_friends, "field 'friendsView' and method 'onChatFriendsClick'");
    target.friendsView = (TextView) view;
    // The listener ignores the clicked view p0 and calls the handler on the final target that the
    // anonymous class captured.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onChatFriendsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_chat_others, "field 'othersView' and method 'onChatOthersClick'");
    target.othersView = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onChatOthersClick();
        }
      });
    view = finder.findRequiredView(source, R.id.fr_side_menu_nick, "field 'nickView'");
    target.nickView = (TextView) view;
    view = finder.findRequiredView(source, R.id.fr_side_menu_avatar, "field 'avatarView'");
    target.avatarView = (RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.fr_side_menu_messages_icon, "field 'messagesIcon'");
    target.messagesIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.fr_side_menu_coins, "field 'coinsView'");
    target.coinsView = (TextView) view;
    view = finder.findRequiredView(source, R.id.fr_side_menu_vip, "field 'vipView'");
    target.vipView = (ImageView) view;
    // The ids from here down are bound only to click handlers and never stored in a field, so
    // reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.side_menu_meet_people, "method 'onMeetPeopleClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onMeetPeopleClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_meet_game, "method 'onMeetGameClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onMeetGameClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_friends, "method 'onFriendsClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onFriendsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_visits, "method 'onVisitsClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onVisitsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_photo_votes, "method 'onPhotoVotesClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onPhotoVotesClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_settings, "method 'onSettingsClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onSettingsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_menu_profile, "method 'onProfileClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onProfileClick();
        }
      });
  }

  /**
   * Nulls only the seven fields that inject assigned, and leaves the click listeners attached to
   * their views. SideMenuFragment.showAvatar relies on avatarView being null after this call.
   */
  public static void reset(com.welnotec.fragments.SideMenuFragment target) {
    target.friendsView = null;
    target.othersView = null;
    target.nickView = null;
    target.avatarView = null;
    target.messagesIcon = null;
    target.coinsView = null;
    target.vipView = null;
  }
}
