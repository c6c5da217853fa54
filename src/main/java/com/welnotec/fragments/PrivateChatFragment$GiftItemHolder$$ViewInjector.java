/*
 * Fills the image and price fields of one gift cell holder from an inflated gift item view, and
 * nulls them again in reset; both ids must exist in that view with these widget classes.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.widgets.WelnotecNetworkImageView;

import lt.telnolor.welnotec.R;

public class PrivateChatFragment$GiftItemHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, PrivateChatFragment.GiftItemHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gift_item_image, "field 'image'");
    target.image = (WelnotecNetworkImageView) view;
    view = finder.findRequiredView(source, R.id.gift_item_cost, "field 'cost'");
    target.cost = (TextView) view;
  }

  public static void reset(PrivateChatFragment.GiftItemHolder target) {
    target.image = null;
    target.cost = null;
  }
}
