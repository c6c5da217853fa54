/*
 * Full-screen image viewer started through one of the two createIntent builders. With an image
 * array it hosts BundleImagePreviewFragment at the given position; with a single image it hosts
 * ImagePreviewFragment. onImageSelectedListener keeps the current position and sets it as the
 * RESULT_OK result each time it changes. The position is saved across recreation, and the tracking
 * title, if given, is reported as a screen on every start.
 */
package com.welnotec.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

import com.welnotec.fragments.BundleImagePreviewFragment;
import com.welnotec.fragments.components.ImagePreviewFragment;
import com.welnotec.models.Image;
import com.welnotec.utils.Analytics;

/**
 * Shows one image, or a swipeable set of images, full screen. The set form returns the last
 * viewed position to the caller as the result extra "position".
 */
public class PhotoPreviewActivity extends ActionBarActivity implements BundleImagePreviewFragment.OnImageSelectedListener {
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_TRACKING_TITLE = "tracking_title";

    /**
     * Index of the image shown last. It is set in onCreate and on each selection, saved in
     * onSaveInstanceState and returned to the caller in the result.
     */
    private int position;

    public static Intent createIntent(Context context, Image image, String trackingTitle) {
        Intent intent = new Intent(context, PhotoPreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE, image);
        intent.putExtra(EXTRA_TRACKING_TITLE, trackingTitle);
        return intent;
    }

    public static Intent createIntent(Context context, Image[] images, int position, String trackingTitle) {
        Intent intent = new Intent(context, PhotoPreviewActivity.class);
        intent.putExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_TRACKING_TITLE, trackingTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is made full screen and the action bar hidden before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        // Called here so a RESULT_OK with a position exists even if the user never swipes. For
        // example, opened at 3 and left at once, the caller gets 3; the single-image form always
        // gives 0. After recreation the saved position is used instead of the intent's.
        onImageSelectedListener(savedInstanceState == null
                ? intent.getIntExtra(EXTRA_POSITION, 0) : savedInstanceState.getInt(EXTRA_POSITION));

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The array extra comes back as Parcelable[], so it is copied into an Image[]. It is
            // null for the single-image intent, which picks the other branch.
            Image[] images = Utils.asArray(intent.getParcelableArrayExtra(EXTRA_IMAGES), Image[].class);
            Fragment fragment;
            if (images != null) {
                // position was set just above from the intent, so the fragment opens on the
                // requested image.
                fragment = BundleImagePreviewFragment.createInstance(images, position);
            } else {
                fragment = ImagePreviewFragment.createInstance((Image) intent.getParcelableExtra(EXTRA_IMAGE));
            }
            // The fragment fills android.R.id.content, so the activity needs no layout of its own.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is optional. Reporting it in onStart counts the screen again each time the
        // activity comes back to the foreground.
        String trackingTitle = getIntent().getStringExtra(EXTRA_TRACKING_TITLE);
        if (trackingTitle != null) {
            Analytics.startScreen(trackingTitle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt(EXTRA_POSITION, position);
    }

    @Override
    public void onImageSelectedListener(int position) {
        this.position = position;
        Intent data = new Intent();
        data.putExtra(EXTRA_POSITION, position);
        setResult(RESULT_OK, data);
    }
}
