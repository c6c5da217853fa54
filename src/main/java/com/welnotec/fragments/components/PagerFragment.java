/*
 * A tabbed screen that hosts child fragments in a ViewPager under a PagerSlidingTabStrip, with
 * subclasses giving the page count, titles and fragments. Page changes from selection, the idle
 * scroll state and view creation all pass through notifyChangedPosition, which drops a repeat of
 * the last page and calls onPageChanged. The first time a page becomes current it is marked in
 * pendingStart and, if its fragment is a DelayedLoadFragment, told to startLoad; a fragment the
 * adapter creates later for an already marked page starts loading as it is made. The chosen tab is
 * kept in the arguments bundle and in saved state, and the current tab's title is drawn in the
 * active grey.
 */
package com.welnotec.fragments.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.MainBaseFragment;
import com.welnotec.main.Utils;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import lt.telnolor.welnotec.R;

public abstract class PagerFragment extends MainBaseFragment implements ViewPager.OnPageChangeListener {

	ViewPager viewPager;
	PagerSlidingTabStrip tabsView;
	LinearLayout root;

	private FragmentAdapter adapter;

	private static final String TAG = "PagerFragment";
	private static final String ARG_SELECTED_TAB = "selected_tab";

	/**
	 * The tab to show at the next view creation; read from the arguments in onCreate and taken
	 * from the pager in onDestroyView.
	 */
	private int selectedTab = 0;

	/**
	 * -1 means no page has been reported yet, so the first notifyChangedPosition always passes.
	 */
	private int lastPage = -1;
	/**
	 * One flag per page, set once that page has been current, so onPageChanged starts its load
	 * only the first time.
	 */
	private boolean[] pendingStart;

	protected PagerFragment() {
		// getPagesCount runs here, before subclass fields are initialised, so it must not rely on
		// them.
		pendingStart = new boolean[getPagesCount()];
		setArguments(new Bundle());
	}

	protected abstract int getPagesCount();

	protected abstract BaseFragment createFragmentInstance(final int position);

	protected abstract CharSequence getPageTitle(final int position);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = getArguments().getInt(ARG_SELECTED_TAB, selectedTab);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.pager_fragment, container, false);
		ButterKnife.inject(this, view);

		// setting pager adapter and tabs
		final FragmentAdapter adapter = getFragmentAdapter();
		viewPager.setAdapter(adapter);
		// Keeps three pages on each side of the current one alive instead of destroying them.
		viewPager.setOffscreenPageLimit(3);
		tabsView.setOnPageChangeListener(this);
		tabsView.setViewPager(viewPager);

		viewPager.setCurrentItem(selectedTab);
		// On a restore, the page saved in onSaveInstanceState is reported; if none was saved,
		// getInt gives 0.
		if (savedInstanceState != null) {
			notifyChangedPosition(savedInstanceState.getInt(ARG_SELECTED_TAB));
		} else {
			notifyChangedPosition(selectedTab);
		}

		return view;
	}

	public void setSelectedTab(final int item) {
		this.selectedTab = item;
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		// Kept in the arguments, so onCreate picks it up again when the fragment is re-created.
		getArguments().putInt(ARG_SELECTED_TAB, item);
	}

	private FragmentAdapter getFragmentAdapter() {
		if (adapter == null) {
			adapter = new FragmentAdapter(getChildFragmentManager());
		}
		return adapter;
	}

	public Object getCurrentActiveFragment() {
		// Null until the adapter has set a primary item, and fails if called before onCreateView
		// has made the adapter.
		return adapter.lastObject;
	}

	protected void addTopView(final View mAdView) {
		// Inserting at the pager's current index puts the view directly above the pager.
		root.addView(mAdView, root.indexOfChild(viewPager), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void addBottomView(final View mAdView) {
		// Appended as the last child, so it sits below the pager.
		root.addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void addTopView(final PublisherAdView mAdView) {
		// The ad view is added hidden.
		mAdView.setVisibility(View.GONE);
		root.addView(mAdView, root.indexOfChild(viewPager), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	protected void addTopView(final PublisherAdView mAdView, final LinearLayout.LayoutParams params) {
		mAdView.setVisibility(View.GONE);
		root.addView(mAdView, root.indexOfChild(viewPager), params);
	}

	protected void addBottomView(final PublisherAdView mAdView) {
		mAdView.setVisibility(View.GONE);
		root.addView(mAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void setMargins(final View v, final int l, final int t, final int r, final int b) {
		// Does nothing when the view's layout params carry no margins.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	protected void invalidateTitle() {
		tabsView.notifyDataSetChanged();
		// The strip makes its tabs anew in its own colour, so the shown page's tab is highlighted again.
		changeActiveTextColor(viewPager.getCurrentItem());
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only after a page has been reported, so before that a restore falls back to page
		// 0.
		if (lastPage >= 0) {
			outState.putInt(ARG_SELECTED_TAB, lastPage);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps the current tab for the next view creation while the fragment instance survives.
		selectedTab = viewPager.getCurrentItem();
		ButterKnife.reset(this);
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public final void onPageSelected(final int position) {
		notifyChangedPosition(position);
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
		// When scrolling settles the current page is reported again; notifyChangedPosition drops
		// it if onPageSelected already did.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			notifyChangedPosition(viewPager.getCurrentItem());
		}
	}

	private void notifyChangedPosition(final int position) {
		if (position != lastPage) { // skip when scroll state and page selection report the same page
			Log.d(TAG, "changed position: " + position);
			lastPage = position;
			onPageChanged(position);
		}
	}

	protected void onPageChanged(final int position) {
		// Example: moving to page 2, back to 0 and to 2 again starts page 2's load once, as its
		// flag stays set.
		if (!pendingStart[position]) {
			pendingStart[position] = true;
			// The fragment may not exist yet; getItem then starts its load when it is created,
			// because the flag is already set.
			final DelayedLoadFragment delayedFrag = Utils.as(getFragment(position), DelayedLoadFragment.class);
			if (delayedFrag != null) {
				delayedFrag.startLoad();
			}
		}
	}

	private static String makeFragmentName(final int viewId, final int index) {
		// The tag FragmentPagerAdapter gives its fragments, e.g. pager id 42 and index 1 give
		// "android:switcher:42:1".
		return "android:switcher:" + viewId + ":" + index;
	}

	public BaseFragment getFragment(final int position) {
		final String name = makeFragmentName(viewPager.getId(), position);
		return (BaseFragment) getChildFragmentManager().findFragmentByTag(name);
	}

	private class FragmentAdapter extends FragmentPagerAdapter {

		/**
		 * The fragment last made primary, used to skip repeated setPrimaryItem calls for the same
		 * page.
		 */
		private Object lastObject;

		public FragmentAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			final BaseFragment s = createFragmentInstance(position);
			final DelayedLoadFragment delayedFrag = Utils.as(s, DelayedLoadFragment.class);
			if ((delayedFrag != null) && (pendingStart[position])) {
				delayedFrag.startLoad();
			}
			return s;
		}

		@Override
		public int getCount() {
			return getPagesCount();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return PagerFragment.this.getPageTitle(position);
		}

		@Override
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
			super.setPrimaryItem(container, position, object);
			// The title, tab colour and hook update only when the primary fragment actually
			// changes, not on every call.
			if (object instanceof BaseFragment) {
				if (lastObject != object) {
					setTrackingTitle(((BaseFragment) object).getTrackingTitle());
					lastObject = object;
					changeActiveTextColor(position);
					primaryItemUpdated();
				}
			}

		}

	}

	public void primaryItemUpdated() { // hook for subclasses
	}

	public void changeActiveTextColor(final int position) {
		// Reads the strip's first child as the row of tabs, each cast to TextView; the tab at
		// position gets the active grey and all others the inactive grey.
		final LinearLayout mTabsLinearLayout = (LinearLayout) tabsView.getChildAt(0);
		if (mTabsLinearLayout != null) {
			for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
				final TextView v = (TextView) mTabsLinearLayout.getChildAt(i);
				if (i == position) {
					v.setTextColor(getResources().getColor(R.color.active_tab_grey));
				} else {
					v.setTextColor(getResources().getColor(R.color.not_active_tab_grey));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the tab colours for the shown page on each resume.
		changeActiveTextColor(viewPager.getCurrentItem());
	}
}
