/*
 * Shows an array of images in a full-screen swipeable pager, with one child fragment per image,
 * starting at a given page. createInstance puts the array and the start page in the arguments
 * bundle. Each page change is reported to the hosting activity through OnImageSelectedListener.
 * While the fragment is started, the device sensor drives screen orientation, and the activity's
 * earlier request is restored on stop.
 */
package com.welnotec.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnotec.fragments.components.ImagePreviewFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.Image;
import com.welnotec.widgets.HackyViewPager;

import lt.telnolor.welnotec.R;

public class BundleImagePreviewFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String ARG_IMAGES = "images";
    private static final String ARG_CURRENT_PAGE = "current_page";
    /**
     * The orientation the activity requested before onStart; onStop puts it back.
     */
    private int oldRequestedOrientation;

    public interface OnImageSelectedListener {
        void onImageSelectedListener(int position);
    }

    public static BundleImagePreviewFragment createInstance(Image[] images, int currentPage) {
        Bundle bundle = new Bundle(2);
        bundle.putParcelableArray(ARG_IMAGES, images);
        bundle.putInt(ARG_CURRENT_PAGE, currentPage);
        BundleImagePreviewFragment fragment = new BundleImagePreviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private OnImageSelectedListener onImageSelectedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener comes from the activity here and is dropped in onDetach. onPageSelected
        // checks for null before calling it.
        onImageSelectedListener = Utils.as(activity, OnImageSelectedListener.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Image[] images = Utils.asArray(getArguments().getParcelableArray(ARG_IMAGES), Image[].class);
        // A saved state, when present, takes priority over the argument for the start page.
        int currentPage = (savedInstanceState == null) ? getArguments().getInt(ARG_CURRENT_PAGE) : savedInstanceState.getInt(ARG_CURRENT_PAGE);

        HackyViewPager pager = new HackyViewPager(getActivity());
        pager.setAdapter(new MyAdapter(getChildFragmentManager(), images));
        pager.setCurrentItem(currentPage);
        pager.setOnPageChangeListener(this);
        // The pager needs a view id so it can save and restore its state.
        pager.setId(R.id.fr_bundle_image_preview_pager);
        return pager;
    }

    @Override
    public void onStart() {
        super.onStart();
        oldRequestedOrientation = getActivity().getRequestedOrientation();
        // let the sensor rotate the preview freely; restored in onStop
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().setRequestedOrientation(oldRequestedOrientation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onImageSelectedListener = null;
    }

    /**
     * Static so it holds no reference to the fragment. FragmentStatePagerAdapter destroys pages
     * that go off screen and keeps only their saved state, so getItem may be called again for the
     * same position.
     */
    private static class MyAdapter extends FragmentStatePagerAdapter {
        private final Image[] images;

        private MyAdapter(FragmentManager fm, Image[] images) {
            super(fm);
            this.images = images;
        }

        @Override
        public Fragment getItem(int position) {
            return ImagePreviewFragment.createInstance(images[position]);
        }

        @Override
        public int getCount() {
            return images.length;
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        // Reports the new index; swiping from the first image to the second reports 1.
        if (onImageSelectedListener != null) {
            onImageSelectedListener.onImageSelectedListener(position);
        }
    }

    public void onPageScrollStateChanged(int state) {

    }
}
