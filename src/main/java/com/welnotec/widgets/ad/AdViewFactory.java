/*
 * Turns one ad model into the view that AdView adds as its child.
 */
package com.welnotec.widgets.ad;

import android.view.View;
import android.view.ViewGroup;

import com.welnotec.models.AdModel;

interface AdViewFactory {
    public View getAdView(AdModel adModel, ViewGroup parent);
}
