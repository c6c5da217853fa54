/*
 * Prompts a user without a photo to add one from the gallery or camera, uploads the chosen picture
 * and tells a NoPhotoHelper how long to hold off the prompt. A PhotoChooser launches the pick and,
 * from onActivityResult, yields the picture's Uri. uploadPhoto then sends it while the loader
 * shows progress. Every dismissal asks the helper to wait a day, and a successful upload also asks
 * it to wait a week. Views are kept in plain fields and nulled in onDestroyView, and the upload
 * listener treats a null loader as cancelled.
 */
package com.welnotec.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotec.main.Utils;
import com.welnotec.models.PhotoType;
import com.welnotec.rest.API.Photos;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.NoPhotoHelper;
import com.welnotec.utils.PhotoChooser;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class NoPhotoDialog extends BaseDialogFragment implements View.OnClickListener {

    private PhotoChooser photoChooser;
    private NoPhotoHelper noPhotoHelper;

    private LoaderLayout loader;
    private Button gallery;
    private Button camera;
    private TextView later;

    /**
     * The helper lives only in a field, not in the arguments, so an instance rebuilt from saved
     * state has none and onCreate dismisses it.
     */
    public static NoPhotoDialog createInstance(NoPhotoHelper noPhotoHelper) {
        NoPhotoDialog dialog = new NoPhotoDialog();
        dialog.noPhotoHelper = noPhotoHelper;
        return dialog;
    }

    /**
     * Untitled window with a transparent background that outside touches cannot close.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override public CharSequence getTitle() {
        return null;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the saved state so that a pick started before recreation can still be
        // resolved; onSaveInstanceState writes that state back.
        photoChooser = new PhotoChooser(savedInstanceState);
        if (noPhotoHelper==null) {
            dismissAllowingStateLoss();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_no_photo, container, false);

        loader = (LoaderLayout) Utils.findViewById(view, R.id.dialog_no_photo_loader);
        gallery = (Button) Utils.findViewById(view, R.id.dialog_no_photo_gallery);
        camera = (Button) Utils.findViewById(view, R.id.dialog_no_photo_camera);
        later = (TextView) Utils.findViewById(view, R.id.dialog_no_photo_later);

        gallery.setOnClickListener(this);
        camera.setOnClickListener(this);
        later.setOnClickListener(this);

        // Only the first showing is logged; a rebuild from saved state skips the event.
        if (savedInstanceState==null) {
            Analytics.localyticsEvent("photo_upload_dialog", new StringMapBuilder().add("source","no_photo_dialog").build());
        }

        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        photoChooser.onSaveInstanceState(outState);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        loader = null;
        gallery = null;
        camera = null;
        later = null;
    }

    /**
     * One listener serves all three controls. Any view that is not gallery or camera, here the
     * later text, closes the dialog.
     */
    @Override public void onClick(View view) {
        if (view==gallery) {
            photoChooser.choosePhoto(this, PhotoChooser.REQUEST_GALLERY);
            Analytics.localyticsEvent("photo_upload_chooser", new StringMapBuilder().add("source","no_photo_dialog").add("type","file").build());
        } else if (view==camera) {
            photoChooser.choosePhoto(this, PhotoChooser.REQUEST_CAMERA);
            Analytics.localyticsEvent("photo_upload_chooser", new StringMapBuilder().add("source","no_photo_dialog").add("type","camera").build());
        } else {
            getDialog().dismiss();
        }
    }

    /**
     * Runs on every dismissal, including after an upload, so in that case preventForDay is called
     * alongside preventForWeek.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (noPhotoHelper!=null) {
            noPhotoHelper.preventForDay();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser claims only its own request codes and returns true with a picked photo;
        // anything else goes to the default handling.
        if (photoChooser.onActivityResult(requestCode, resultCode, data)) {
            uploadPhoto(photoChooser.getPhotoUri(), requestCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadPhoto(Uri photoUri, final int requestCode) {
        // REQUEST_CAMERA is labelled camera here; any other request code is labelled file.
        Analytics.localyticsEvent("photo_upload_start", new StringMapBuilder().add("source","no_photo_dialog").add("type",requestCode==PhotoChooser.REQUEST_CAMERA?"camera":"file").build());

        // Progress stays shown until success dismisses the dialog or an error or missing
        // connection restores the content.
        loader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
        Photos.uploadPhoto(getActivity(), PhotoType.STANDARD, photoUri, new SimpleRestListener() {
            @Override public void onSuccess(Object response) {
                // Success
                getDialog().dismiss();
                noPhotoHelper.preventForWeek();
                Analytics.localyticsEvent("photo_upload_submitted", new StringMapBuilder().add("source","no_photo_dialog").add("status","success").add("type",requestCode==PhotoChooser.REQUEST_CAMERA?"camera":"file").build());
            }

            @Override public void onError(RestError error) {
                // A duplicate photo gets its own toast, and other errors use the listener's
                // default handling. The failure reason is logged either way.
                if ("duplicate_photo".equals(error.error)) {
                    Toast.makeText(getActivity(), R.string.error_duplicate_photo, Toast.LENGTH_LONG).show();
                } else {
                    super.onError(error);
                }
                loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                Analytics.localyticsEvent("photo_upload_submitted", new StringMapBuilder().add("source","no_photo_dialog").add("status","failed").add("fail_reason",error.error).add("type",requestCode==PhotoChooser.REQUEST_CAMERA?"camera":"file").build());
            }

            @Override public void onNoInternet() {
                super.onNoInternet();

                loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
            }

            @Override public boolean isCanceled() {
                // The loader is nulled in onDestroyView, so callbacks that arrive after the view
                // is gone are skipped.
                return loader==null;
            }
        });
    }

    @Override protected String getTrackingTitle() {
        return "Welcome upload photo modal";
    }
}
