/*
 * Pager screen with three tabs, All, Online and New, each a MeetNewPeopleFragmentBase subclass,
 * plus a filter menu action and ads. The filter screen is pushed with this fragment as its target.
 * When it reports back under REQUEST_FILTER_REFRESH, onFilterChanged sends ACTION_RELOAD, and each
 * tab still registered reloads its grid. Ads are set up each time the view is created.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welnotec.fragments.components.PagerFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.utils.Analytics;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import lt.telnolor.welnotec.R;

public class MeetNewPeopleGroupFragment extends PagerFragment {

    /**
     * Request code given to the filter screen so onChildResult can tell its answer apart.
     */
    private static final int REQUEST_FILTER_REFRESH = 0;

    public static MeetNewPeopleGroupFragment createInstance() {
        return new MeetNewPeopleGroupFragment();
    }

    @Override
    protected int getPagesCount() {
        // Must match the cases in createFragmentInstance and getPageTitle; positions outside 0 to
        // 2 throw IllegalArgumentException.
        return 3;
    }

    @Override
    protected BaseFragment createFragmentInstance(int position) {
        MeetNewPeopleFragmentBase fragment;

        switch (position) {
            case 0:
                fragment = MeetNewPeopleAllFragment.createInstance();
                break;
            case 1:
                fragment = MeetNewPeopleOnlineFragment.createInstance();
                break;
            case 2:
                fragment = MeetNewPeopleNewFragment.createInstance();
                break;
            default:
                throw new IllegalArgumentException("position");
        }

        return fragment;
    }

    @Override
    protected CharSequence getPageTitle(int position) {
        String title;

        switch (position) {
            case 0:
                // Tab titles are upper-cased using the default locale.
                title = getString(R.string.fr_meet_new_people_all_title).toUpperCase();
                break;
            case 1:
                title = getString(R.string.fr_meet_new_people_online_title).toUpperCase();
                break;
            case 2:
                title = getString(R.string.fr_meet_new_people_new_title).toUpperCase();
                break;
            default:
                throw new IllegalArgumentException("position");
        }

        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the filter action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadAds();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.meet_new_people_root, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_meet_new_people_root_filter:
                Analytics.event("ui_action", "actionbar_press", "filter");

                BaseFragment filterFragment = FilterFragment.createInstance();
                // Setting this fragment as target routes the filter screen's result to
                // onChildResult with REQUEST_FILTER_REFRESH.
                filterFragment.setTargetFragment(this, REQUEST_FILTER_REFRESH);
                getWelnotecFragmentManager().pushFragment(filterFragment);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onChildResult(int requestCode, int resultCode, Object resultData) {
        switch (requestCode) {
            case REQUEST_FILTER_REFRESH:
                // The grids reload whatever resultCode the filter screen sent.
                onFilterChanged();
                break;
            default:
                super.onChildResult(requestCode, resultCode, resultData);
                break;
        }
    }

    public void onFilterChanged() {
        Context context = getActivity();
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        // Reaches every receiver registered for ACTION_RELOAD, which includes each
        // MeetNewPeopleFragmentBase tab between its onCreate and onDestroy.
        bm.sendBroadcast(new Intent(MeetNewPeopleFragmentBase.ACTION_RELOAD));

        Analytics.event("app_action", "confirm_press", "filter_save");
    }

    /**
     * Shows the interstitial ad if one is available, otherwise adds banner ads above and below the tabs
     */
    private void loadAds() {
        // An existing interstitial is shown only once it has finished loading; while it is still
        // loading, no banners are added either.
        PublisherInterstitialAd mPublisherInterstitialAd = getMainActivity().getPublisherInterstitialAd();
        if (mPublisherInterstitialAd != null) {
            if (mPublisherInterstitialAd.isLoaded()) {
                mPublisherInterstitialAd.show();
            }
        } else {
            com.welnotec.widgets.ad.AdView adView = new com.welnotec.widgets.ad.AdView(getActivity());
            adView.setZone("in_api_app_meet_people_top");
            adView.setFormat(com.welnotec.widgets.ad.AdView.Format.BANNER);

            // Each banner gets its own zone; the first is added above the pages and the second
            // below.
            addTopView(adView);

            adView = new com.welnotec.widgets.ad.AdView(getActivity());
            adView.setZone("in_api_app_meet_people_bottom");
            adView.setFormat(com.welnotec.widgets.ad.AdView.Format.BANNER);
            addBottomView(adView);
        }
    }

}
