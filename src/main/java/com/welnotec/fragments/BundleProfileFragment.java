/*
 * Shows a list of users as profile pages in a pager that cannot be swiped, moving instead with
 * left and right action-bar buttons. The adapter tracks which page is primary, copies its title
 * into a static field and invalidates the options menu. onPrepareOptionsMenu then shows that title
 * and blanks the arrow icon at each end of the list. previous and next move one page and log an
 * analytics event with 0 or 1 as the direction.
 */
package com.welnotec.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.User;
import com.welnotec.utils.Analytics;
import com.welnotec.widgets.WelnotecViewPager;

import java.util.ArrayList;

import lt.telnolor.welnotec.R;

public class BundleProfileFragment extends InnerBaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance and outlives the fragment. The adapter writes it
     * and onPrepareOptionsMenu reads it.
     */
    private static String title;
    private static final String ARG_USERS = "users";
    private static final String ARG_INDEX = "index";
    private WelnotecViewPager viewPager;

    public static BundleProfileFragment createInstance(ArrayList<User> users, int index) {
        Bundle bundle = new Bundle(2);
        bundle.putParcelableArrayList(ARG_USERS, users);
        bundle.putInt(ARG_INDEX, index);
        BundleProfileFragment fragment = new BundleProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        viewPager = new WelnotecViewPager(getActivity());
        // Keeps one page alive on each side of the current one, so both neighbours are built
        // before a button press.
        viewPager.setOffscreenPageLimit(1);
        // Swiping is off; the page changes only through previous() and next().
        viewPager.setSwipeEnabled(false);
        viewPager.setId(R.id.fr_bundle_profile_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), bundle.<User>getParcelableArrayList(ARG_USERS)));
        // false jumps to the start index without a scroll animation.
        viewPager.setCurrentItem(bundle.getInt(ARG_INDEX), false);
        return viewPager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bundle_profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // At the ends, only the icon becomes transparent and the item stays in the menu; a press
        // there does nothing because previous and next check bounds. With 3 users on index 2, 2 +
        // 1 == 3 blanks the right arrow. With no pager, both arrows are blanked.
        if (viewPager == null || viewPager.getCurrentItem() == 0) {
            menu.findItem(R.id.action_bundle_profile_left).setIcon(R.drawable.action_transparent);
        }
        if (viewPager == null || viewPager.getCurrentItem() + 1 == viewPager.getAdapter().getCount()) {
            menu.findItem(R.id.action_bundle_profile_right).setIcon(R.drawable.action_transparent);
        }
        if (getMainActivity().getSupportActionBar() != null) {
            // The title may still be null if the adapter has not yet set a primary page.
            getMainActivity().getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_bundle_profile_left:
                previous();
                break;
            case R.id.action_bundle_profile_right:
                next();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener and the reference so the destroyed view is not kept;
        // onPrepareOptionsMenu handles the null.
        viewPager.setOnPageChangeListener(null);
        viewPager = null;
    }

    private void previous() {
        try {
            // The bound check keeps the index within 0..count-1, and the event is logged only when
            // the page actually moves. Exceptions go to the crash logger instead of propagating to
            // the menu handler.
            if (viewPager.getCurrentItem() > 0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                Analytics.event("ui_action", "actionbar_press", "browse_members", 0);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void next() {
        try {
            if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                Analytics.event("ui_action", "actionbar_press", "browse_members", 1);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private static class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<User> users;
        /**
         * The last page given to setPrimaryItem. The pager calls that method on every layout pass,
         * so this comparison limits the work to real page changes.
         */
        private BaseFragment currentFragment = null;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<User> users) {
            super(fm);
            this.users = users;
        }

        @Override
        public BaseFragment getItem(int i) {
            // A new fragment per position; the cast in setPrimaryItem relies on getItem returning
            // only ProfileFragment.
            ProfileFragment fragment = ProfileFragment.createInstance(users.get(i));
            fragment.setRequirePreloadPhotos(1);
            fragment.setIsInArray(true);
            return fragment;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (currentFragment != object) {
                ProfileFragment fragment = (ProfileFragment) object;
                // Invalidating the menu makes onPrepareOptionsMenu run again with this title and
                // with the arrows that match the new position.
                title = fragment.getTitle();

                // The page may not be attached yet on the first populate; the pager's context is the activity.
                ((MainActivity) container.getContext()).supportInvalidateOptionsMenu();

                currentFragment = fragment;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
