/*
 * Builds pager pages that show images from a list of Image items. Each page is a LoaderLayout
 * wrapping an ImageView, optionally under a top layer supplied by a subclass. The page switches to
 * its content layout once the app's image loader delivers a bitmap or reports an error. Clicks
 * pass the page position to onImageClick.
 */
package com.welnotec.widgets.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.Image;
import com.welnotec.widgets.LoaderLayout;

import java.util.List;

public class ImagePagerAdapter extends ArrayPagerAdapter<Image> {
    private final Context context;
    private int maxWidth;

    public ImagePagerAdapter(Context context, List<Image> images) {
        this.context = context;
        addItems(images);
        // The window width goes to the image loader as the maximum width for every page.
        maxWidth = Utils.getWindowWidth(context);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself, so matching is by identity.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Log.d("ImagePagerAdapter", "position: " + position);
        final Image image = getItem(position);
        final LoaderLayout loaderLayout = new LoaderLayout(context);
        final ImageView imageView = new ImageView(context);
        // The tag carries the page position that the shared click listener hands to onImageClick.
        imageView.setTag(position);
        imageView.setOnClickListener(onImageClickListener);

        MyApp.getInstance().getImageLoader().get(image, maxWidth, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A response without a bitmap leaves the loading layout in place until a later
                // callback arrives.
                if (response.getBitmap() != null) {
                    loaderLayout.setLayout(LoaderLayout.LAYOUT_CONTENT);
                    imageView.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the content layout is shown anyway, leaving the ImageView empty.
                loaderLayout.setLayout(LoaderLayout.LAYOUT_CONTENT);
            }
        });
        // When a subclass reports a top layer, the image and that layer share a FrameLayout; the
        // layer is added second, so it draws above the image.
        if (hasTopLayer(position)) {
            FrameLayout f = new FrameLayout(context);
            f.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View topLayer = getTopLayerView(position, f);
            f.addView(topLayer);
            loaderLayout.addView(f, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            loaderLayout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        container.addView(loaderLayout);
        return loaderLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    protected boolean hasTopLayer(int position) {
        return false;
    }

    protected View getTopLayerView(int position, ViewGroup container) {
        // Reached only if hasTopLayer returns true for a position and this method is not
        // overridden.
        throw new IllegalStateException("You must override this method if you overrode hasTopLayer(int)");
    }

    protected void onImageClick(int imagePos) {}

    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onImageClick((Integer) v.getTag());
        }
    };
}
