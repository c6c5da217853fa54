/*
 * Binds the restore-password layout's views to RestorePasswordDialog. inject looks up three
 * required views in source, stores two of them in the dialog's fields and sends clicks on the
 * submit view to onSubmit. reset clears the stored fields once the view is gone.
 */
package com.welnotec.fragments.dialogs;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class RestorePasswordDialog$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final com.welnotec.fragments.dialogs.RestorePasswordDialog target, Object source) {
    View view;
    // The description string names the target that ButterKnife reports in its error when this id
    // is missing from source.
    view = finder.findRequiredView(source, R.id.dialog_restore_password_nick_or_email, "field 'nickOrEmailView'");
    target.nickOrEmailView = (EditText)view;
    view = finder.findRequiredView(source, R.id.dialog_restore_password_loader, "field 'loader'");
    target.loader = (LoaderLayout)view;
    view = finder.findRequiredView(source, R.id.dialog_restore_password_submit, "method 'onSubmit'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSubmit();
        }
      });
  }
  /**
   * Only the two fields are cleared and the submit view keeps its listener; the dialog reads the
   * null loader as its cancel signal.
   */
  public static void reset(com.welnotec.fragments.dialogs.RestorePasswordDialog target) {
    target.nickOrEmailView = null;
    target.loader = null;
  }
}
