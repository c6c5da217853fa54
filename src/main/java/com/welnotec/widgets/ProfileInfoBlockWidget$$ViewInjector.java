/*
 * Binds the title, info and edit views of a ProfileInfoBlockWidget layout to its fields by
 * resource id through ButterKnife, and sends clicks on the edit button to the widget's
 * onEditClick; reset clears those fields again.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ProfileInfoBlockWidget$$ViewInjector
{
  public static void inject(final ButterKnife.Finder finder, final com.welnotec.widgets.ProfileInfoBlockWidget target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.widget_profile_info_block_title, "field 'title'");
    target.title = ((TextView)view);
    view = finder.findRequiredView(source, R.id.widget_profile_info_block_info, "field 'info'");
    target.info = ((TextView)view);
    // The description names both the field and the method, so a failed lookup reports the click
    // binding as well.
    view = finder.findRequiredView(source, R.id.widget_profile_info_block_edit, "field 'edit' and method 'onEditClick'");
    target.edit = ((ImageButton)view);
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View v) {
          target.onEditClick();
        }
      });
  }

  /**
   * Drops all three view references held by the widget.
   */
  public static void reset(com.welnotec.widgets.ProfileInfoBlockWidget target) {
    target.title = null;
    target.info = null;
    target.edit = null;
  }
}
