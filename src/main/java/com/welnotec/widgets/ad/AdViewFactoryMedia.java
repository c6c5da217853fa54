package com.welnotec.widgets.ad;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.welnotec.main.MyApp;
import com.welnotec.models.AdModel;

public class AdViewFactoryMedia implements View.OnClickListener, AdViewFactory {

    @Override
    public View getAdView(AdModel adModel, ViewGroup parent) {
        NetworkImageView v = new NetworkImageView(parent.getContext());
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageUrl(adModel.getBodyMedia().src, MyApp.getInstance().getImageLoader());
        v.setTag(adModel.clickUrl);
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse((String) v.getTag());
        Intent it  = new Intent(Intent.ACTION_VIEW,uri);
        it.setData(uri);
        v.getContext().startActivity(it);
    }
}
