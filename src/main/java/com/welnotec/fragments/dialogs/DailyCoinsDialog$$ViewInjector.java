/*
 * Butter Knife view binding for DailyCoinsDialog. inject finds the days list, the coins text and
 * the submit button in the given source, fills the dialog's fields and routes submit clicks to
 * onSubmitClick. reset clears the two fields.
 */
package com.welnotec.fragments.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class DailyCoinsDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.dialogs.DailyCoinsDialog target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.dialog_daily_coins_days_list, "field 'daysList'");
    target.daysList = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.dialog_daily_coins_coins, "field 'coinsView'");
    target.coinsView = (TextView) view;
    view = finder.findRequiredView(source, R.id.dialog_daily_coins_submit, "method 'onSubmitClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSubmitClick();
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener stays on the button view.
   */
  public static void reset(com.welnotec.fragments.dialogs.DailyCoinsDialog target) {
    target.daysList = null;
    target.coinsView = null;
  }
}
