/*
 * Shows a two-page pager of visitors and photo votes, and manages one ad view for the screen. When
 * the view is created, a medium-rectangle PublisherAdView is built and kept hidden until an ad
 * loads. If loading fails, two in-house banner views are added above and below the pager instead.
 * getmAdView hands the ad view to VisitsFragment, which places it as the first row of its list.
 * The resume, pause and destroy lifecycle calls are forwarded to the ad view.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.fragments.components.PagerFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.widgets.ad.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import lt.telnolor.welnotec.R;

public class StatsFragment extends PagerFragment {

    protected PublisherAdView mAdView;

    public static StatsFragment createInstance() {
        return new StatsFragment();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAdView is null until this call, and onResume, onPause and onDestroyView all dereference
        // it.
        loadAds();
    }

    @Override
    protected BaseFragment createFragmentInstance(int position) {
        MyListFragment fragment;
        switch (position) {
            case 0:
                fragment = VisitsFragment.createInstance();
                break;
            case 1:
                fragment = PhotoVotesFragment.createInstance();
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
                // Titles are uppercased with the default locale.
                title = getString(R.string.fr_stats_visits).toUpperCase();
                break;
            case 1:
                title = getString(R.string.fr_stats_photo_votes).toUpperCase();
                break;
            default:
                throw new IllegalArgumentException("position");
        }
        return title;
    }

    @Override
    protected int getPagesCount() {
        return 2;
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_stats_title);
    }

    public PublisherAdView getmAdView() {
        return mAdView;
    }

    private void loadAds(){
        // The ad stays GONE until onAdLoaded makes it visible, so a slow or failed load takes up
        // no space.
        mAdView = new PublisherAdView(getActivity());
        mAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id_top_300));
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.setVisibility(View.GONE);

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            // On failure the Google ad stays hidden. Fallback banners are added only while the
            // fragment still has an activity, because getActivity() is null after it detaches.
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mAdView.setVisibility(View.GONE);
                Context context = getActivity();
                if(context != null){
                    // fall back to the in-house banners
                    AdView topAdView = new AdView(getActivity());
                    topAdView.setZone("in_api_app_interactions_top");
                    topAdView.setFormat(AdView.Format.BANNER);
                    addTopView(topAdView);

                    AdView bottomAdView = new AdView(getActivity());
                    bottomAdView.setZone("in_api_app_interactions_bottom");
                    bottomAdView.setFormat(AdView.Format.BANNER);
                    addBottomView(bottomAdView);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The ad view is destroyed before the superclass tears down the view.
        mAdView.destroy();
        super.onDestroyView();
    }
}
