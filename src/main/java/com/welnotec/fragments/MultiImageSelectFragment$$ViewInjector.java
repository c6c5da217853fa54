/*
 * Binds the three views of MultiImageSelectFragment's layout to its options, images and loader
 * fields by id, and clears them again in reset. inject must run after the layout is inflated; each
 * label passed to findRequiredView names the field in the failure raised when its id is absent.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.Tabber;

import lt.telnolor.welnotec.R;

public class MultiImageSelectFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MultiImageSelectFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_multi_image_select_options, "field 'options'");
    target.options = (Tabber) view;
    view = finder.findRequiredView(source, R.id.fr_multi_image_select_images, "field 'images'");
    target.images = (ListView) view;
    view = finder.findRequiredView(source, R.id.fr_multi_image_select_loader, "field 'loader'");
    target.loader = (LoaderLayout) view;
  }

  public static void reset(MultiImageSelectFragment target) {
    target.options = null;
    target.images = null;
    target.loader = null;
  }
}
