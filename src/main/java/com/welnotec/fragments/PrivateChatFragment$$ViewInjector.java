/*
 * Binds each widget of the private chat layout to its field on PrivateChatFragment, wires three of
 * them to fragment handlers, and clears those fields again. inject looks up every id through the
 * ButterKnife finder, casts the view to the field's type and stores it, so the fields must be
 * non-private and the layout must hold each id with a matching widget class. The description
 * string names the field or method for the error raised when a required view is absent. reset
 * nulls all fourteen fields.
 */
package com.welnotec.fragments;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.welnotec.widgets.ChatView;
import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class PrivateChatFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PrivateChatFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_chat_view, "field 'chatView'");
    target.chatView = (ChatView) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_text_input, "field 'textInput' and method 'onEditorAction'");
    target.textInput = (EditText) view;
    ((TextView) view).setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          // Every editor action, whatever its actionId or key event, goes to the fragment, and the
          // fragment's result is returned unchanged.
          @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            return target.onEditorAction();
          }
        });
    view = finder.findRequiredView(source, R.id.fr_private_chat_uploading_file, "field 'uploadingFile'");
    // No cast here: the uploading indicator is kept as a plain View, so any widget class works for
    // this id.
    target.uploadingFile = view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_user_is_blocked, "field 'userIsBlocked'");
    target.userIsBlocked = (TextView) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_xmpp_error, "field 'xmppError'");
    target.xmppError = (TextView) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_xmpp_info, "field 'xmppInfo'");
    target.xmppInfo = (TextView) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_goods_flipper, "field 'goodsFlipper'");
    target.goodsFlipper = (ViewFlipper) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_goods_container, "field 'goodsContainer'");
    target.goodsContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_gifts_category, "field 'giftsCategoryView'");
    target.giftsCategoryView = (PagerSlidingTabStrip) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_gifts, "field 'giftsView'");
    target.giftsView = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_gifts_button, "field 'giftsButton' and method 'onGiftsClick'");
    target.giftsButton = (ImageButton) view;
    // target is final so the anonymous listeners can reach it; the clicked view is not passed on.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onGiftsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.fr_private_chat_gifts_loader, "field 'giftsLoader'");
    target.giftsLoader = (LoaderLayout) view;
    view = finder.findRequiredView(source, R.id.fr_private_chat_send, "field 'sendButton' and method 'onSendClick'");
    target.sendButton = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View view) {
          target.onSendClick();
        }
      });
    // root is the LinearLayout the fragment later inserts the ad banner into at index 0.
    view = finder.findRequiredView(source, R.id.fr_private_chat_root, "field 'root'");
    target.root = (LinearLayout) view;
  }

  /**
   * Drops the field references only; listeners set on the old views stay in place.
   */
  public static void reset(PrivateChatFragment target) {
    target.chatView = null;
    target.textInput = null;
    target.uploadingFile = null;
    target.userIsBlocked = null;
    target.xmppError = null;
    target.xmppInfo = null;
    target.goodsFlipper = null;
    target.goodsContainer = null;
    target.giftsCategoryView = null;
    target.giftsView = null;
    target.giftsButton = null;
    target.giftsLoader = null;
    target.sendButton = null;
    target.root = null;
  }
}
