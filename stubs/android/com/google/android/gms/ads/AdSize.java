// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: the ad service is not rebuilt
// here. Only the sizes the app asks for (width and height in dp; -1/-2 mean full width/auto height).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    /**
     * No getWidth or getHeight getters, which the SDK class has.
     */
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
