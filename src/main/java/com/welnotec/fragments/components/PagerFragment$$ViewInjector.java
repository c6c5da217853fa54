/*
 * Binds the pager, the tab strip and the root row of the pager layout to PagerFragment's
 * package-private fields, and clears them again. inject looks up each id in the source through the
 * Finder as a required view and casts it to the field's type; reset nulls all three.
 */
package com.welnotec.fragments.components;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import lt.telnolor.welnotec.R;

public class PagerFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final PagerFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.pager_fragment_pager, "field 'viewPager'");
        target.viewPager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.pager_fragment_tabs, "field 'tabsView'");
        target.tabsView = (PagerSlidingTabStrip) view;
        view = finder.findRequiredView(source, R.id.pager_fragment_root, "field 'root'");
        target.root = (LinearLayout) view;
    }

    public static void reset(PagerFragment target) {
        target.viewPager = null;
        target.tabsView = null;
        target.root = null;
    }
}
