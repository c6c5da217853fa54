package com.welnotec.widgets.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welnotec.models.AdModel;

public class AdViewFactoryHtml implements AdViewFactory {
    @Override
    public View getAdView(AdModel adModel, ViewGroup parent) {
        WebView v = new WebView(parent.getContext());
        v.getSettings().setJavaScriptEnabled(true);
        v.loadData(adModel.getBodyString(), "text/html", null);
        return v;
    }
}
