package com.welnotec.rest;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.models.providers.ResponsiveImageProvider;
import com.welnotec.utils.Settings;

/**
 * This class is extension of {@link ImageLoader}. It considers Data Economy setting value of app to select best image quality.
 */
public class WelnotecImageLoader extends ImageLoader {
  private final ConnectivityManager connectivityManager;
  private final Settings settings;
  private final String TAG = "WelnotecImageLoader";

  /**
   * Constructs ImageLoader object
   *
   * @param context      context of app
   * @param queue        The RequestQueue to use for making image requests.
   * @param imageCache   The cache to use as an L1 cache.
   */
  public WelnotecImageLoader(Context context, RequestQueue queue, ImageCache imageCache) {
    super(queue, imageCache);
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    settings = Settings.getInstance(context);
  }


  /**
   * Issues a bitmap request with the given URL if that image is not available
   * in the cache, and returns a bitmap container that contains all of the data
   * relating to the request (as well as the default image if the requested
   * image is not available).
   *
   * @param responsiveImageProvider  image provider
   * @param imageListener            listener to receive the bitmap when it is loaded.
   * @param maxWidth                 max width
   * @return A container object that contains all of the properties of the request, as well as
   *     the currently available image (default if remote is not loaded).
   */
  public ImageContainer get(ResponsiveImageProvider responsiveImageProvider, int maxWidth, ImageListener imageListener){
    // The setting-adjusted width only chooses the URL. This overload puts no size limit on the
    // decoded bitmap.
    String url = extractUrlFromResponsiveImageProvider(responsiveImageProvider, maxWidth);
    return get(url, imageListener);
  }

  /**
   * Issues a bitmap request with the given URL if that image is not available
   * in the cache, and returns a bitmap container that contains all of the data
   * relating to the request (as well as the default image if the requested
   * image is not available).
   *
   * @param responsiveImageProvider  image provider
   * @param maxWidth                 max width of image
   * @param maxHeight                max height of image
   * @param imageListener            listener to receive the bitmap when it is loaded.
   * @return A container object that contains all of the properties of the request, as well as
   *     the currently available image (default if remote is not loaded).
   */
  public ImageContainer get(ResponsiveImageProvider responsiveImageProvider, int maxWidth, int maxHeight, ImageListener imageListener){
    // The adjusted width only picks the URL. The bitmap is still decoded to the caller's original
    // maxWidth and maxHeight.
    String url = extractUrlFromResponsiveImageProvider(responsiveImageProvider, maxWidth);
    return get(url, imageListener, maxWidth, maxHeight);
  }

  /**
   * Issues a bitmap request with the given URL if that image is not available
   * in the cache, and returns a bitmap container that contains all of the data
   * relating to the request (as well as the default image if the requested
   * image is not available).
   * @param requestUrl The url of the remote image
   * @param imageListener The listener to call when the remote image is loaded
   * @return A container object that contains all of the properties of the request, as well as
   *     the currently available image (default if remote is not loaded).
   */
  @Override
  public ImageContainer get(String requestUrl, ImageListener imageListener) {
    // A null URL is swapped for an empty string before it reaches ImageLoader.
    if (requestUrl == null){
      requestUrl = "";
    }
    return super.get(requestUrl, imageListener);
  }

  /**
   * Issues a bitmap request with the given URL if that image is not available
   * in the cache, and returns a bitmap container that contains all of the data
   * relating to the request (as well as the default image if the requested
   * image is not available).
   *
   * @param requestUrl The url of the remote image
   * @param maxWidth The maximum width to return.
   * @param maxHeight The maximum height to return.
   * @param imageListener The listener to call when the remote image is loaded
   * @return A container object that contains all of the properties of the request, as well as
   *     the currently available image (default if remote is not loaded).
   */
  @Override
  public ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
    if (requestUrl == null){
      requestUrl = "";
    }
    return super.get(requestUrl, imageListener, maxWidth, maxHeight);
  }

  /**
   * Lint annotation only. The JELLY_BEAN-only call below is guarded by the SDK check.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public String extractUrlFromResponsiveImageProvider(ResponsiveImageProvider responsiveImageProvider, int maxWidth){
    int quality = settings.getHighQualityImages();
    switch (quality) {
      // always high quality
      case Settings.HIGH_QUALITY_IMAGES_ALWAYS:
        Log.d(TAG, "high quality");
        break;
      // always lower quality
      case Settings.HIGH_QUALITY_IMAGES_NEVER:
        maxWidth = maxWidth / 3;
        Log.d(TAG, "lower quality");
        break;
      // high quality only on unmetered Wi-Fi or Ethernet
      case Settings.HIGH_QUALITY_IMAGES_WIFI_ONLY:
        // Below JELLY_BEAN the metered check is skipped and metered stays false, so only the
        // network type decides.
        boolean metered = false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          metered = this.connectivityManager.isActiveNetworkMetered();
        }
        // With no active network, networkInfo is null and high quality is kept.
        if (metered || (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET)) {
          maxWidth = maxWidth / 3;
          Log.d(TAG, "lower quality");
        } else {
          Log.d(TAG, "high quality");
        }
        break;
    }
    return responsiveImageProvider.getImage(maxWidth);
  }
}
