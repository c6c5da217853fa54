/*
 * Lets a Volley NetworkImageView request a responsive image sized to its own width. The
 * two-argument setImageUrl stores the provider and loader, then tries to load. If the width is
 * still 0, each onLayout tries again. Once a URL has been chosen the stored values are cleared, so
 * a request is made only once. XML attributes set the default and error images.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import lt.telnolor.welnotec.R;
import com.welnotec.models.providers.ResponsiveImageProvider;
import com.welnotec.rest.WelnotecImageLoader;

/**
 * Network image view that defers loading a responsive image
 * until the view's width is known.
 */

public class WelnotecNetworkImageView extends NetworkImageView {
    private ResponsiveImageProvider pendingResponsiveImageProvider;
    private WelnotecImageLoader pendingWelnotecImageLoader;

    public WelnotecNetworkImageView(Context context) {
        this(context, null);
    }

    public WelnotecNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelnotecNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WelnotecNetworkImageView, 0, 0);

            // The default image is shown at once and also used as Volley's placeholder while
            // loading.
            int defaultImage = ta.getResourceId(R.styleable.WelnotecNetworkImageView_defaultImage, 0);
            setImageResource(defaultImage);
            setDefaultImageResId(defaultImage);
            setErrorImageResId(ta.getResourceId(R.styleable.WelnotecNetworkImageView_errorImage, 0));

            ta.recycle();
        }
    }

    public void setImageUrl(ResponsiveImageProvider imageProvider, int requiredWidth, WelnotecImageLoader imageLoader) {
        // The loader chooses which of the provider's URLs suits the requested width.
        String url = imageLoader.extractUrlFromResponsiveImageProvider(imageProvider, requiredWidth);
        setImageUrl(url, imageLoader);
    }

    public void setImageUrl(ResponsiveImageProvider imageProvider, WelnotecImageLoader imageLoader) {
        pendingResponsiveImageProvider = imageProvider;
        pendingWelnotecImageLoader = imageLoader;
        tryLoadImage();
    }

    private void tryLoadImage() {
        // The width is 0 until the first layout, so the load waits until then.
        if (pendingResponsiveImageProvider != null && getWidth() != 0) {
            setImageUrl(pendingResponsiveImageProvider, getWidth(), pendingWelnotecImageLoader);
            // Cleared so later layouts do not request the same image again.
            pendingResponsiveImageProvider = null;
            pendingWelnotecImageLoader = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super so getWidth reflects this layout pass.
        tryLoadImage();
    }
}
