/*
 * Shows one image in a PhotoView, with a LoaderLayout that switches to the content or to an error
 * message. The image arrives as a Parcelable argument built by createInstance. onCreateView binds
 * the views, then decodes the local file if there is one, sampling large files down. With no local
 * file, or when the file can't be opened, it fetches the largest remote version through the app's
 * Volley ImageLoader and scales downloaded bitmaps in resizeAndSetImageBitmap. Callbacks check for
 * a detached fragment or reset views, because onDestroyView clears the bound fields.
 */
package com.welnotec.fragments.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.Image;
import com.welnotec.widgets.LoaderLayout;
import com.google.common.io.Closeables;

import java.io.FileNotFoundException;
import java.io.InputStream;

import lt.telnolor.welnotec.R;

import uk.co.senab.photoview.PhotoView;

public class ImagePreviewFragment extends Fragment{
    private static final String ARG_IMAGE = "image";

    protected static Bundle constructArguments(Image image) {
        // A null image is rejected here, so onCreateView can read the argument without a check.
        if(image == null)
            throw new IllegalArgumentException("image can't be null");
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_IMAGE, image);
        return args;
    }

    public static ImagePreviewFragment createInstance(Image image) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(constructArguments(image));
        return fragment;
    }

    @InjectView(R.id.fr_image_preview_view)
    PhotoView photoView;

    @InjectView(R.id.fr_image_preview_loader)
    LoaderLayout loader;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);
        ButterKnife.inject(this, view);
        Image image = getArguments().getParcelable(ARG_IMAGE);
        // A missing local file sends the load to the network, and a local file that can't be
        // opened also falls back to the network instead of failing.
        if(image.localFile == null) {
            loadImageFromNet(image);
        } else {
            try {
                loadImageLocally(image);
            } catch (FileNotFoundException e) {
                loadImageFromNet(image);
            }
        }
        return view;
    }

    private void loadImageFromNet(Image image) {
        MyApp.getInstance().getImageLoader().get(image.getMaxSizeImage(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may report a response that has no bitmap yet, such as the immediate call
                // on a cache miss. That response is skipped, and the loader keeps its state until
                // a bitmap arrives.
                if(response.getBitmap() != null)
                    resizeAndSetImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // loader is null once onDestroyView has reset the bindings, so an error that
                // arrives after the view is gone is ignored.
                if(loader != null) {
                    loader.setEmptyMessage(R.string.fr_image_preview_error);
                    loader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
                }
            }
        });
    }

    private void resizeAndSetImageBitmap(Bitmap bitmap) {
        // No activity means the fragment is detached and the window size can't be read, so the
        // bitmap is dropped.
        if(getActivity() == null)
            return;
        try {
            int screenWidth = Utils.getWindowWidth(getActivity());
            int screenHeight = Utils.getWindowHeight(getActivity());
            float ratioX = (float) bitmap.getWidth() / screenWidth;
            float ratioY = (float) bitmap.getHeight() / screenHeight;
            // Downscales only when the bitmap is more than twice the window on both axes, to the
            // size where the tighter axis is exactly twice the window. Example: 4000x3000 on a
            // 1000x1000 window gives ratios 4 and 3, halved to 2 and 1.5, so k = 1.5 and the
            // result is 2666x2000.
            if(Math.min(ratioX, ratioY) > 2f) {
                ratioX /= 2;
                ratioY /= 2;
                float k = Math.min(ratioX, ratioY);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / k), (int) (bitmap.getHeight() / k), true);
            }
            photoView.setImageBitmap(bitmap);
            loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
        }catch (Exception e) {
            if(loader != null) {
                loader.setEmptyMessage(R.string.fr_image_preview_error);
                loader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
            }
        }
    }


    private void loadImageLocally(Image image) throws FileNotFoundException {
        // A FileNotFoundException from here or from decoding reaches onCreateView, which then
        // loads the image over the network.
        Point size = Utils.getImageSizeOrThrow(getActivity(), image.localFile);
        int screenWidth = Utils.getWindowWidth(getActivity());
        int screenHeight = Utils.getWindowHeight(getActivity());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halves the decoded size when the image's shorter side is more than twice the window's
        // longer side. Example: 5000x4000 on a 1080x1920 window gives 4000 > 3840, so inSampleSize
        // is 2, while 3000x2500 is decoded at full size.
        if(Math.min(size.x, size.y) > Math.max(screenWidth, screenHeight) * 2)
            options.inSampleSize = 2;
        Bitmap bitmap = decodeLocalImage(image.localFile, options);
        photoView.setImageBitmap(bitmap);
        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
    }

    /**
     * Retries after OutOfMemoryError, first with RGB_565 and then with a doubled sample size.
     * Returns null if the last attempt also runs out of memory or the file can't be decoded.
     */
    private Bitmap decodeLocalImage(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        Bitmap bitmap = null;
        try {
            bitmap = decodeStream(uri, options);
        } catch (OutOfMemoryError e) {
            try {
                // The same options object is changed in place, so the third attempt keeps RGB_565
                // on top of its larger sample size.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = decodeStream(uri, options);
            } catch (OutOfMemoryError e1) {
                try {
                    options.inSampleSize *= 2;
                    bitmap = decodeStream(uri, options);
                } catch (OutOfMemoryError e2) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Each attempt reads the file from its start on a stream of its own, which it closes.
     */
    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls photoView and loader, which the asynchronous callbacks test before use.
        ButterKnife.reset(this);
    }
}
