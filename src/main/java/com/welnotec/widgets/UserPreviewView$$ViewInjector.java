/*
 * Binds the preview image, online marker and photo count of a UserPreviewView to its fields by
 * resource id through ButterKnife; the marker stays a plain View, so it needs no cast, and reset
 * clears all three fields.
 */
package com.welnotec.widgets;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class UserPreviewView$$ViewInjector
{
  public static void inject(final ButterKnife.Finder finder, final com.welnotec.widgets.UserPreviewView target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.widget_user_preview_image, "field 'image'");
    target.image = ((com.welnotec.widgets.WelnotecNetworkImageView)view);
    view = finder.findRequiredView(source, R.id.widget_user_preview_online, "field 'online'");
    target.online = view;
    view = finder.findRequiredView(source, R.id.widget_user_preview_photos_count, "field 'photosCount'");
    target.photosCount = ((TextView)view);
  }

  public static void reset(com.welnotec.widgets.UserPreviewView target) {
    target.image = null;
    target.online = null;
    target.photosCount = null;
  }
}
