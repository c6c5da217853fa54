/*
 * Binds the seven views of a UserListItemWidget layout, the avatar, actions row, online marker,
 * title, description, actions container and root, to the matching widget fields by resource id
 * through ButterKnife; reset sets each of them back to null.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class UserListItemWidget$$ViewInjector
{
  /**
   * Each lookup goes through the finder with a description of the target field that is reported if
   * the view is missing; the found view is then cast to the field's type, so a view of another
   * type fails here.
   */
  public static void inject(final ButterKnife.Finder finder, final com.welnotec.widgets.UserListItemWidget target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.widget_friend_list_item_avatar, "field 'avatar'");
    target.avatar = ((com.welnotec.widgets.WelnotecNetworkImageView)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_actions, "field 'actions'");
    target.actions = ((LinearLayout)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_online, "field 'online'");
    target.online = ((ImageView)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_title, "field 'title'");
    target.title = ((TextView)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_desc, "field 'desc'");
    target.desc = ((TextView)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_actions_container, "field 'actionsContainer'");
    target.actionsContainer = ((FrameLayout)view);
    view = finder.findRequiredView(source, R.id.widget_user_list_item_root, "field 'root'");
    target.root = ((RelativeLayout)view);
  }

  public static void reset(com.welnotec.widgets.UserListItemWidget target) {
    target.avatar = null;
    target.actions = null;
    target.online = null;
    target.title = null;
    target.desc = null;
    target.actionsContainer = null;
    target.root = null;
  }
}
