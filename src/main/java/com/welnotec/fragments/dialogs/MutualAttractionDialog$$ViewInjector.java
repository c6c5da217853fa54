/*
 * Butter Knife view binding for MutualAttractionDialog. inject finds both photo views and the text
 * view in the given source and assigns them to the dialog's fields. It then sets click listeners
 * that call onSkipClick and onWriteMessageClick. reset nulls the three fields; the dialog's
 * profile request checks myPhoto to tell that its view is gone.
 */
package com.welnotec.fragments.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.widgets.WelnotecNetworkImageView;

import lt.telnolor.welnotec.R;

public class MutualAttractionDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.dialogs.MutualAttractionDialog target, Object source) {
    View view;
    // Each lookup fails with the quoted description if the layout lacks the id, and the cast then
    // requires the matching widget type.
    view = finder.findRequiredView(source, R.id.dialog_mutual_attraction_my_photo, "field 'myPhoto'");
    target.myPhoto = (WelnotecNetworkImageView) view;
    view = finder.findRequiredView(source, R.id.dialog_mutual_attraction_other_photo, "field 'otherPhoto'");
    target.otherPhoto = (WelnotecNetworkImageView) view;
    view = finder.findRequiredView(source, R.id.dialog_mutual_attraction_text, "field 'textView'");
    target.textView = (TextView) view;
    view = finder.findRequiredView(source, R.id.dialog_mutual_attraction_skip, "method 'onSkipClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSkipClick();
        }
      });
    view = finder.findRequiredView(source, R.id.dialog_mutual_attraction_write_message, "method 'onWriteMessageClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onWriteMessageClick();
        }
      });
  }

  /**
   * The button listeners are not removed here.
   */
  public static void reset(com.welnotec.fragments.dialogs.MutualAttractionDialog target) {
    target.myPhoto = null;
    target.otherPhoto = null;
    target.textView = null;
  }
}
