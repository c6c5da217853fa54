/*
 * Shows an HTML ad body in a WebView with JavaScript enabled, loading the body string as UTF-8
 * text/html with no base URL.
 */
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
        v.loadDataWithBaseURL(null, adModel.getBodyString(), "text/html", "UTF-8", null);
        return v;
    }
}
