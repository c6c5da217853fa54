/*
 * Binds the upload-photo layout to UploadPhotoDialog. inject stores the type radio group and the
 * loader in the dialog's fields. Clicks on both the camera view and the gallery view go to the
 * single onClick(View), which tells them apart by view id. reset clears the two fields.
 */
package com.welnotec.fragments.dialogs;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class UploadPhotoDialog$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final com.welnotec.fragments.dialogs.UploadPhotoDialog target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dialog_upload_photo_types_group, "field 'typesGroup'");
    target.typesGroup = (RadioGroup)view;
    view = finder.findRequiredView(source, R.id.dialog_upload_photo_loader, "field 'loader'");
    target.loader = (LoaderLayout)view;
    // The local view is reused for each lookup, but every listener calls target, so reassigning
    // view does not change the earlier binding.
    view = finder.findRequiredView(source, R.id.dialog_upload_photo_camera, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          // p0 is the clicked view, passed through so onClick can switch on its id.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.dialog_upload_photo_gallery, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }
  /**
   * Only the fields are cleared; the click listeners stay attached to the camera and gallery
   * views.
   */
  public static void reset(com.welnotec.fragments.dialogs.UploadPhotoDialog target) {
    target.typesGroup = null;
    target.loader = null;
  }
}
