/*
 * Displays a server-chosen ad inside a FrameLayout. Zone and format come from XML attributes or
 * setters; each setter marks the view invalid, and tryToLoadAd requests an ad through App.ads once
 * both are set, cancelling any pending request. A successful response replaces the children with a
 * view built by the factory for the ad's type. onMeasure keeps the view at zero size until an ad,
 * a zone and a format are all present.
 */
package com.welnotec.widgets.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import lt.telnolor.welnotec.R;
import com.welnotec.main.Utils;
import com.welnotec.models.AdModel;
import com.welnotec.rest.API.App;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;

public class AdView extends FrameLayout{
    /**
     * Each format carries a height that onMeasure passes through Utils.convertDpToPixel as the
     * fixed view height. The constant's name is the format string sent to App.ads.
     */
    public enum Format{
        BANNER(50), LARGE_BANNER(100), MEDIUM_RECTANGLE(250);
        private final int height;

        Format(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    private String zone;
    private Format format;
    /**
     * Set by every setter and cleared when a request starts, so a new request goes out only after
     * the zone or format has changed.
     */
    private boolean invalid;
    private AdModel adModel;
    /**
     * Non-null while a request is in flight. During that time tryToShowAd adds no view, and a
     * newer request cancels this one first.
     */
    private SimpleRestListener<AdModel> currentLoadListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
            // index 0: zone, index 1: format
            setZone(ta.getString(R.styleable.AdView_adZone));
            // A missing format attribute (the default -1) or an unknown value leaves the format
            // null, so no ad is requested until setFormat is called.
            switch (ta.getInt(R.styleable.AdView_adFormat, -1)){
                case 0:
                    setFormat(Format.BANNER);
                    break;
                case 1:
                    setFormat(Format.LARGE_BANNER);
                    break;
                case 2:
                    setFormat(Format.MEDIUM_RECTANGLE);
                    break;
            }
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until all three are known the view takes no space. After that its width follows the
        // parent's spec and its height is fixed; for example, MEDIUM_RECTANGLE gives 250 after
        // conversion.
        if (adModel != null && format != null && zone != null) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    Utils.convertDpToPixel(format.getHeight(), getContext()), MeasureSpec.EXACTLY));
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    private void setAdModel(AdModel adModel) {
        // Old ad views are dropped before the new model is shown, so at most one ad child exists.
        removeAllViews();
        this.adModel = adModel;
        tryToShowAd();
        requestLayout();
    }

    public void setFormat(Format format) {
        this.format = format;
        invalid = true;
        tryToLoadAd();
        requestLayout();
    }

    /**
     * The name must match a constant exactly, such as "LARGE_BANNER". For any other string,
     * Enum.valueOf throws IllegalArgumentException.
     */
    public void setFormat(String format) {
        if (format == null) {
            setFormat((Format)null);
        } else {
            setFormat(Format.valueOf(format));
        }
    }

    public void setZone(String zone) {
        this.zone = zone;
        invalid = true;
        tryToLoadAd();
    }

    private void tryToShowAd() {
        if (adModel != null && currentLoadListener == null) {
            View v = getAdViewFactory(adModel.type).getAdView(adModel, this);
            addView(v);
        }
    }

    private void tryToLoadAd() {
        if (format != null && zone != null && invalid) {
            invalid = false;
            if (currentLoadListener != null) {
                currentLoadListener.cancel();
            }
            // The listener is stored in the same expression that passes it, so cancel() on the
            // next call reaches this request.
            App.ads(zone, format.name(), (currentLoadListener = new SimpleRestListener<AdModel>() {
                @Override
                public void onSuccess(AdModel response) {
                    // Cleared before setAdModel so that tryToShowAd sees no pending load and adds
                    // the view.
                    currentLoadListener = null;
                    setAdModel(response);
                }

                @Override
                public void onError(RestError error) {}

                @Override
                public void onNoInternet() {}
            }));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change to a positive width triggers a retry, and tryToLoadAd still requires
        // both values and the invalid flag.
        if (w != oldw && w > 0) {
            tryToLoadAd();
        }
    }

    /**
     * A new factory is built for each ad. A type outside the three handled here throws
     * RuntimeException naming the type.
     */
    private static AdViewFactory getAdViewFactory(AdModel.Type t) {
        AdViewFactory f;
        switch (t) {
            case MEDIA:
                f = new AdViewFactoryMedia();
                break;
            case TEXT:
                f = new AdViewFactoryText();
                break;
            case HTML:
                f = new AdViewFactoryHtml();
                break;
            default:
                throw new RuntimeException(String.format("%s is not implemented", t.name()));
        }
        return f;
    }
}
