/*
 * A user preview tile with an avatar, an online marker and a photo count labelled by a camera
 * icon. setUser updates the marker and count at once and keeps the avatar's thumbnail provider;
 * the avatar is requested from setUser or, while the image has no width, from a later layout pass.
 * The imageLoaded flag allows one request per user, so repeated layouts do not reload it.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.User;
import com.welnotec.models.providers.ResponsiveThumbProvider;

import lt.telnolor.welnotec.R;

public class UserPreviewView extends FrameLayout {

    public WelnotecNetworkImageView image;

    public View online;

    public TextView photosCount;

    private ResponsiveThumbProvider responsiveThumbProvider;
    private boolean imageLoaded;

    public UserPreviewView(Context context) {
        super(context);
        init();
    }

    public UserPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_user_preview, this);
        ButterKnife.inject(this);

        final Resources res = getResources();
        Drawable iconCamera = res.getDrawable(R.drawable.camera_icon);
        // The camera icon's height is set to the tiny text size before it is placed left of the
        // count.
        int drawableSize = res.getDimensionPixelSize(R.dimen.text_size_tiny);
        Utils.resizeDrawableBoundsHeight(iconCamera, drawableSize);
        photosCount.setCompoundDrawables(iconCamera, null, null, null);
    }

    public void setUser(User user) {
        responsiveThumbProvider = user.getAvatarResponsiveProvider();
        // Resetting the flag lets a new user's avatar load even if an earlier one already did.
        imageLoaded = false;

        // A missing online value is treated like offline.
        if(user.online == null) {
            online.setVisibility(GONE);
        } else {
            online.setVisibility(user.online ? VISIBLE : GONE);
        }

        // Without photo stats the count is 0, which hides the view though its text is still set to
        // "0".
        final int photoCount = user.photoStats == null ? 0 : user.photoStats.getTotal();
        photosCount.setVisibility(photoCount <= 0 ? GONE : VISIBLE);
        photosCount.setText(String.valueOf(photoCount));

        tryLoadAvatar();
    }

    // The avatar is only requested once the view has a width to size the thumbnail for
    private void tryLoadAvatar() {
        if(!imageLoaded && responsiveThumbProvider != null && image.getWidth() > 0) {
            image.setImageUrl(responsiveThumbProvider, image.getWidth(), MyApp.getInstance().getImageLoaderMultiThread());
            imageLoaded = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        tryLoadAvatar();
    }
}
