package com.welnotec.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.MediaFileType;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gets one photo from the camera (request code 21807) or the gallery (29599) for a fragment. The
 * camera's output file is kept in onSaveInstanceState, so a result that arrives after the fragment
 * was recreated is still found.
 */
public class PhotoChooser {
    public static final int REQUEST_CAMERA = 21807;
    public static final int REQUEST_GALLERY = 29599;

    private static final String STATE_CAMERA_URI = "PhotoChooser:camera_uri";
    /** Used when no media file can be made, e.g. without external storage. */
    private static final String FAILBACK_FILENAME = "cam.jpg";

    private Uri cameraUri;
    private Uri photoUri;

    public PhotoChooser() {
    }

    /**
     * @param savedInstanceState what onSaveInstanceState wrote, or null
     */
    public PhotoChooser(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    /**
     * Opens the camera for REQUEST_CAMERA and the gallery for any other code; the result goes to
     * the fragment's onActivityResult with that code.
     */
    public void choosePhoto(Fragment fragment, int requestCode) {
        Intent intent;
        if (requestCode == REQUEST_CAMERA) {
            cameraUri = getTempFile();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * True when the result is a photo this chooser asked for; getPhotoUri() then gives it.
     * Cancelled results and other request codes give false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        Uri uri = null;
        if (requestCode == REQUEST_CAMERA) {
            uri = cameraUri;
        } else if (requestCode == REQUEST_GALLERY && data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            return false;
        }
        photoUri = uri;
        return true;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    private static Uri getTempFile() {
        try {
            return Utils.getOutputMediaUri(MediaFileType.IMAGE);
        } catch (FileNotFoundException e) {
            return Uri.fromFile(new File(MyApp.getInstance().getCacheDir(), FAILBACK_FILENAME));
        }
    }
}
