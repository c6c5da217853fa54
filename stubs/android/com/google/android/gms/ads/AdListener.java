// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: the ad service is not rebuilt
// here. Callbacks for ad events; the stand-in ad views only ever report onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Lacks onAdOpened and onAdLeftApplication.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
