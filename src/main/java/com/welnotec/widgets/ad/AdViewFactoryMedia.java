package com.welnotec.widgets.ad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.welnotec.main.MyApp;
import com.welnotec.models.AdModel;

/**
 * Like the text ad, but shows the ad's image; a click opens the ad's link the same way.
 */
public class AdViewFactoryMedia extends AdViewFactoryText {

    @Override
    public View getAdView(AdModel adModel, ViewGroup parent) {
        NetworkImageView v = new NetworkImageView(parent.getContext());
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageUrl(adModel.getBodyMedia().src, MyApp.getInstance().getImageLoader());
        v.setTag(adModel.clickUrl);
        v.setOnClickListener(this);
        return v;
    }
}
