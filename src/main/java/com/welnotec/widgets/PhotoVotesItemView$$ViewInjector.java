/*
 * Binds the four views of a PhotoVotesItemView from its inflated layout: the user preview, the
 * network image, the vote text and its container. Each view is looked up by id and cast to the
 * field's type, so the layout must declare matching view classes.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class PhotoVotesItemView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, PhotoVotesItemView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.widget_photo_votes_item_user, "field 'user'");
    target.user = (UserPreviewView) view;
    view = finder.findRequiredView(source, R.id.widget_photo_votes_item_image, "field 'image'");
    target.image = (WelnotecNetworkImageView) view;
    view = finder.findRequiredView(source, R.id.widget_photo_votes_item_vote, "field 'vote'");
    target.vote = (TextView) view;
    view = finder.findRequiredView(source, R.id.widget_photo_votes_item_vote_container, "field 'voteContainer'");
    target.voteContainer = (FrameLayout) view;
  }

  /**
   * Sets every bound field back to null, leaving the item without references to the views it had
   * bound.
   */
  public static void reset(PhotoVotesItemView target) {
    target.user = null;
    target.image = null;
    target.vote = null;
    target.voteContainer = null;
  }
}
