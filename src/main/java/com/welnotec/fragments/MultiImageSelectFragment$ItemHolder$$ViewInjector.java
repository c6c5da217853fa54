/*
 * Binds the image and shade views of one grid cell to an ItemHolder and clears them again; the
 * ItemHolder constructor calls inject on each freshly inflated cell, so both ids must exist in
 * that layout.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class MultiImageSelectFragment$ItemHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MultiImageSelectFragment.ItemHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_multi_image_select_item_image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.fr_multi_image_select_item_shade, "field 'shade'");
    target.shade = (ImageView) view;
  }

  public static void reset(MultiImageSelectFragment.ItemHolder target) {
    target.image = null;
    target.shade = null;
  }
}
