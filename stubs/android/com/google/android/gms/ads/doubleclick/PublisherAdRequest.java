// Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest: the ad
// service is not rebuilt here. A request carries nothing; Builder.build() only makes one.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    /** The error code the stand-in ad views report: no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private PublisherAdRequest() {
    }

    /**
     * Builder has no setters; the SDK's offers addTestDevice, addCustomTargeting and more.
     */
    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
