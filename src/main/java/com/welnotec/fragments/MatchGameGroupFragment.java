/*
 * Hosts three pager pages: the game, the likes list and the mutual list, with banner ads above and
 * below. The filter menu item pushes a FilterFragment with this fragment as its target. Its result
 * sends an ACTION_RELOAD local broadcast, which game fragments listen for. A yes or maybe decision
 * marks the likes and mutuals pages for a silent refresh the next time each is selected. Each flag
 * is cleared after its page refreshes.
 */
package com.welnotec.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welnotec.fragments.components.PagerFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.models.MatchGameItem;
import com.welnotec.utils.Analytics;
import com.welnotec.widgets.ad.AdView;

import lt.telnolor.welnotec.R;

public class MatchGameGroupFragment extends PagerFragment implements MatchGameFragment.OnDecisionListener {

	public static MatchGameGroupFragment createInstance() {
		return new MatchGameGroupFragment();
	}

	/**
	 * Request code the FilterFragment result comes back with, matched in onChildResult.
	 */
	private static final int REQUEST_FILTER_REFRESH = 0;

	/**
	 * Must agree with the cases in createFragmentInstance and getPageTitle, which throw for any
	 * other position.
	 */
	private static final int FRAGMENTS_COUNT = 3;
	/**
	 * Set by a yes or maybe decision and cleared when the matching page is selected and refreshed.
	 */
	private boolean silentRefreshLikes;
	private boolean silentRefreshMutual;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AdView adView = new AdView(getActivity());
		adView.setZone("in_api_app_match_game_top");
		adView.setFormat(AdView.Format.BANNER);
		addTopView(adView);

		adView = new AdView(getActivity());
		adView.setZone("in_api_app_match_game_bottom");
		adView.setFormat(AdView.Format.BANNER);
		addBottomView(adView);
	}

	@Override
	protected BaseFragment createFragmentInstance(int position) {
		SubBaseFragment fragment;

		switch(position) {
			case 0:
				// The game page reports its decisions to this fragment, its parent.
				fragment = MatchGameFragment.createInstance();
				break;
			case 1:
				fragment = MatchGameLikesFragment.createInstance();
				break;
			case 2:
				fragment = MatchGameMutualsFragment.createInstance();
				break;
			default:
				throw new IllegalArgumentException();
		}

		return fragment;
	}

	@Override
	protected CharSequence getPageTitle(int position) {
		String title;

		switch(position) {
			case 0:
				title = getString(R.string.fr_match_game_title).toUpperCase();
				break;
			case 1:
				title = getString(R.string.fr_match_game_likes_title).toUpperCase();
				break;
			case 2:
				title = getString(R.string.fr_match_game_mutual_title).toUpperCase();
				break;
			default:
				throw new IllegalArgumentException();
		}

		return title;
	}

	@Override
	protected int getPagesCount() {
		return FRAGMENTS_COUNT;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.meet_new_people_root, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch(item.getItemId()) {
			case R.id.action_meet_new_people_root_filter:
				Analytics.event(
						"ui_action",
						"actionbar_press",
						"filter"
				);

				BaseFragment filterFragment = FilterFragment.createInstance();
				filterFragment.setTargetFragment(this, REQUEST_FILTER_REFRESH);
				getWelnotecFragmentManager().pushFragment(filterFragment);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onChildResult(int requestCode, int resultCode, Object data) {
		switch(requestCode) {
			case REQUEST_FILTER_REFRESH:
				// Any result code reloads, and the data is ignored.
				onFilterChanged();
				break;
			default:
				super.onChildResult(requestCode, resultCode, data);
		}
	}

	public void onFilterChanged() {
		// Every registered MatchGameFragmentBase receiver reloads its game.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(MatchGameFragmentBase.ACTION_RELOAD));
		Analytics.event("app_action", "confirm_press", "filter_save");
	}

	@Override
	public void onDecision(MatchGameItem.Decision decision) {
		// A NO decision leaves both flags as they are, since it adds nothing to the likes lists.
		if(decision == MatchGameItem.Decision.YES || decision == MatchGameItem.Decision.MAYBE) {
			silentRefreshLikes = true;
			silentRefreshMutual = true;
		}
	}

	@Override
	protected void onPageChanged(int page) {
		super.onPageChanged(page);

		// The casts rely on page 1 being the likes page and page 2 the mutuals page, as built in
		// createFragmentInstance.
		if(page == 1 && silentRefreshLikes) {
			MatchGameLikesFragment fragment = (MatchGameLikesFragment) getFragment(1);
			fragment.silentRefresh();
			silentRefreshLikes = false;
		}

		if(page == 2 && silentRefreshMutual) {
			MatchGameMutualsFragment fragment = (MatchGameMutualsFragment) getFragment(2);
			fragment.silentRefresh();
			silentRefreshMutual = false;
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.fr_match_game_title);
	}
}
