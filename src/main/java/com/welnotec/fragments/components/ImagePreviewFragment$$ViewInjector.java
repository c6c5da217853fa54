/*
 * Binds the two views of an ImagePreviewFragment by id from the given source. inject fails through
 * the finder if either required view is missing, and reset nulls both fields so later callbacks
 * can tell the view is gone.
 */
package com.welnotec.fragments.components;

import android.view.View;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ImagePreviewFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fr_image_preview_view, "field 'photoView'");
    target.photoView = (PhotoView) view;
    view = finder.findRequiredView(source, R.id.fr_image_preview_loader, "field 'loader'");
    target.loader = (LoaderLayout) view;
  }

  public static void reset(ImagePreviewFragment target) {
    target.photoView = null;
    target.loader = null;
  }
}
