/*
 * Lets the user pick a photo type, then take a picture or choose one from the gallery, and uploads
 * the result with Photos.uploadPhoto. photoType comes from the arguments, saved state overrides
 * it, and it is written back into the radio group when the view is built. onClick reads the group
 * again and opens PhotoChooser only when a type is checked. The chooser's result comes back
 * through onActivityResult, which calls uploadPhoto with the request code so analytics can tag the
 * source as camera or file. The loader shows progress, and once the view has been reset the upload
 * counts as canceled.
 */
package com.welnotec.fragments.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.welnotec.models.PhotoType;
import com.welnotec.rest.API.Photos;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.PhotoChooser;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;

import lt.telnolor.welnotec.R;

public class UploadPhotoDialog extends BaseDialogFragment {

    RadioGroup typesGroup;
    LoaderLayout loader;

    /**
     * The same instance starts the pick in onClick and interprets its result in onActivityResult.
     */
    private PhotoChooser photoChooser = new PhotoChooser();

    /**
     * The same key holds the type in the arguments and in the saved state.
     */
    private static final String ARG_PHOTO_TYPE = "photo_type";

    private PhotoType photoType;

    /**
     * With no arguments, photoType stays null, so no radio button is preselected until the user
     * checks one.
     */
    public static UploadPhotoDialog createInstance() {
        return new UploadPhotoDialog();
    }

    public static UploadPhotoDialog createInstance(PhotoType photoType) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_PHOTO_TYPE, photoType);

        UploadPhotoDialog fragment = new UploadPhotoDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature only works before the dialog's content is added, so it has to run here,
        // before the fragment's view is placed in the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override public CharSequence getTitle() {
        return getString(R.string.dialog_upload_photo_title);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            photoType = getArguments().getParcelable(ARG_PHOTO_TYPE);
        }

        // Saved state takes priority over the arguments. For example, if the dialog was created
        // with PRIVATE and the user checked STANDARD and tapped a button, photoType is STANDARD
        // after rotation. If onClick last found no type checked, a null is saved and wins over the
        // argument.
        if(savedInstanceState != null) {
            photoType = savedInstanceState.getParcelable(ARG_PHOTO_TYPE);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_upload_photo, container, false);
        ButterKnife.inject(this, v);

        // This must follow inject because typesGroup has to be bound first; a null type leaves the
        // group as inflated.
        setSelectedPhotoType(photoType);

        // The dialog-open event is logged only on first creation, not when the dialog is recreated
        // after a configuration change.
        if(savedInstanceState == null) {
            Analytics.localyticsEvent("photo_upload_dialog", new StringMapBuilder()
                    .add("source", "upload_photo_dialog")
                    .build());
        }

        return v;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_PHOTO_TYPE, photoType);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // photoChooser returns true only for results it handled; the URI is then read from it, and
        // every other result goes to super.
        if (photoChooser.onActivityResult(requestCode, resultCode, data)) {
            uploadPhoto(photoChooser.getPhotoUri(), requestCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadPhoto(Uri photoUri, final int requestCode) {
        // REQUEST_CAMERA is the code the camera button passes to choosePhoto. Every other code is logged as
        // "file".
        Analytics.localyticsEvent("photo_upload_start", new StringMapBuilder()
                .add("source", "upload_photo_dialog")
                .add("type", requestCode == PhotoChooser.REQUEST_CAMERA ? "camera" : "file")
                .build());

        loader.setLayout(LoaderLayout.LAYOUT_PROGRESS);

        Photos.uploadPhoto(getActivity(), photoType, photoUri, loader.attachRestListener(new SimpleRestListener() {
            @Override public void onSuccess(Object response) {
                setResult(0, null);

                getDialog().dismiss();
                Toast.makeText(getActivity(), R.string.dialog_upload_photo_success, Toast.LENGTH_LONG).show();

                Analytics.localyticsEvent("photo_upload_submitted", new StringMapBuilder()
                        .add("source", "upload_photo_dialog")
                        .add("status", "success")
                        .add("type", requestCode == PhotoChooser.REQUEST_CAMERA ? "camera" : "file")
                        .build());
            }

            @Override public void onError(RestError error) {
                // Only duplicate_photo gets its own message; other errors use the default
                // handling, and both paths log the failure with its reason.
                if("duplicate_photo".equals(error.error)) {
                    Toast.makeText(getActivity(), R.string.error_duplicate_photo, Toast.LENGTH_LONG).show();
                } else {
                    super.onError(error);
                }

                Analytics.localyticsEvent("photo_upload_submitted", new StringMapBuilder()
                        .add("source", "upload_photo_dialog")
                        .add("status", "failed")
                        .add("fail_reason", error.error)
                        .add("type", requestCode == PhotoChooser.REQUEST_CAMERA ? "camera" : "file")
                        .build());
            }

            @Override public boolean isCanceled() {
                // ButterKnife.reset sets loader to null in onDestroyView, which marks an upload
                // that is still running as canceled.
                return loader == null;
            }
        }));
    }

    private void setSelectedPhotoType(PhotoType photoType) {
        if(photoType != null) {
            // Only these three values change the selection; any other value, or null, leaves the
            // group as it is.
            switch (photoType) {
                case STANDARD:
                    typesGroup.check(R.id.dialog_upload_photo_type_standard);
                    break;

                case PRIVATE:
                    typesGroup.check(R.id.dialog_upload_photo_type_private);
                    break;

                case OTHER:
                    typesGroup.check(R.id.dialog_upload_photo_type_other);
                    break;
            }
        }
    }

    private PhotoType getSelectedPhotoType() {
        // With no button checked, getCheckedRadioButtonId returns -1, which matches no case and
        // reaches the null return.
        switch (typesGroup.getCheckedRadioButtonId()) {
            case R.id.dialog_upload_photo_type_standard:
                return PhotoType.STANDARD;

            case R.id.dialog_upload_photo_type_other:
                return PhotoType.OTHER;

            case R.id.dialog_upload_photo_type_private:
                return PhotoType.PRIVATE;
        }

        return null;
    }

    void onClick(View v) {
        // photoType is overwritten even with null, so a later onSaveInstanceState stores null.
        photoType = getSelectedPhotoType();

        if(photoType == null) {
            // Without a type, an error notification is shown on the group and no chooser opens.
            NotificationLayout.showErrorNotification(typesGroup, R.string.dialog_upload_photo_no_type_selected_error);

        } else {
            // Only the gallery and camera ids act; any other view id does nothing.
            switch (v.getId()) {
                case R.id.dialog_upload_photo_gallery:
                    photoChooser.choosePhoto(this, PhotoChooser.REQUEST_GALLERY);

                    Analytics.localyticsEvent("photo_upload_chooser", new StringMapBuilder()
                            .add("source", "upload_photo_dialog")
                            .add("type", "file")
                            .build());
                    break;

                case R.id.dialog_upload_photo_camera:
                    photoChooser.choosePhoto(this, PhotoChooser.REQUEST_CAMERA);

                    Analytics.localyticsEvent("photo_upload_chooser", new StringMapBuilder()
                            .add("source", "upload_photo_dialog")
                            .add("type", "camera")
                            .build());
                    break;
            }
        }
    }

    @Override protected String getTrackingTitle() {
        return "Upload photo modal";
    }
}
