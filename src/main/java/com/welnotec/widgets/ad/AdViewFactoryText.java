/*
 * Shows a text ad in an inflated TextView; a click opens the ad's click URL with an ACTION_VIEW
 * intent.
 */
package com.welnotec.widgets.ad;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotec.models.AdModel;

import lt.telnolor.welnotec.R;

public class AdViewFactoryText implements View.OnClickListener, AdViewFactory{

    @Override
    public View getAdView(AdModel adModel, ViewGroup parent) {
        TextView v = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_view_text, parent, false);
        v.setText(adModel.getBodyString());
        // The URL travels in the view's tag so that one listener instance can serve every view;
        // onClick reads it back as a String.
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
