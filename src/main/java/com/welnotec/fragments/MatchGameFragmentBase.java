/*
 * Runs a card-by-card decision game. Subclasses queue raw items with addPendingMatchGameItems, and
 * those items become item fragments ahead of time, shown one at a time in a child container. A yes
 * or no click reports through onDecision, then calls next(false) to swap in the following card.
 * next is the single step that sets the loader state, tops up the preloaded fragments, asks the
 * subclass for more items when the queue runs low, and commits the card swap. Loading begins only
 * after both startLoad has been called and the view exists, in either order. An ACTION_RELOAD
 * local broadcast empties both queues and starts over.
 */
package com.welnotec.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welnotec.fragments.components.DelayedLoadFragment;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.models.MatchGameItem;
import com.welnotec.widgets.LoaderLayout;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import lt.telnolor.welnotec.R;

public abstract class MatchGameFragmentBase extends SubBaseFragment implements MatchGameItemFragment.Callback, DelayedLoadFragment {

	protected static final String TAG = "MatchGameFragment";
	public static final String ACTION_RELOAD = "MatchGameFragment.reload";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so a reload can arrive while the view
	 * is absent; next then returns early.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RELOAD.equals(action)) {
				reload();
			}
		}
	};
	/**
	 * At most PRELOAD + 1 item fragments are prepared ahead of the visible card.
	 */
	private static final int PRELOAD = 1;
	/**
	 * When fewer raw items than this remain queued and the list is not finished, loadMoreItems is
	 * asked for more.
	 */
	private static final int MIN_BARRIER = 10;

	/**
	 * play records that startLoad was asked for. started is true once next has run for the current
	 * view and is cleared in onDestroyView. finished is set by the subclass once no more items
	 * exist.
	 */
	private boolean play;
	private boolean started;
	private boolean finished;

	@InjectView(R.id.fr_match_game_loader)
	LoaderLayout loader;
	@InjectView(R.id.fr_match_game_yes)
	ImageButton yes;
	@InjectView(R.id.fr_match_game_no)
	ImageButton no;

	private Queue<MatchGameItem> pendingMatchGame = new LinkedList<MatchGameItem>();
	private Deque<MatchGameItemFragment> pendingFragments = new LinkedList<MatchGameItemFragment>();
	/**
	 * True while a newly added card is animating in; onDecisionClick ignores clicks until the
	 * card's animation end clears it.
	 */
	private boolean onAnimationTransition = false;
	private MatchGameItemFragment topFragment = null;

	public static MatchGameFragment createInstance() {
		return new MatchGameFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_RELOAD));

		// A card restored with this fragment is its top card again, which the soft first next() keeps.
		if(savedInstanceState != null)
			topFragment = (MatchGameItemFragment) getChildFragmentManager().findFragmentById(R.id.fr_match_game_root);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_match_game, container, false);
		ButterKnife.inject(this, root);

		yes.setTag(MatchGameItem.Decision.YES);
		no.setTag(MatchGameItem.Decision.NO);

		return loader;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A restored fragment makes the first next soft, so the restored top card is kept instead
		// of being replaced.
		startsWithSavedState = (savedInstanceState != null);

		if(play)
			startLoad();
	}

	@Override
	public void startLoad() {
		if(!started) {
			play = true;
			if(isViewCreated()) {
				next(startsWithSavedState);
			}
		}
	}

	private boolean startsWithSavedState;

	/**
	 * A soft call keeps an existing top card and only fills an empty slot, while a hard call
	 * always removes the current card first.
	 */
	protected void next(boolean soft) {
		Log.d(TAG, String.format("next(soft = %b)", soft));
		if(getMainActivity() == null || !isViewCreated())
			return;

		started = true;

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		// Only a swap that replaces a card slides; the first card appears without animation.
		boolean animate = topFragment != null;

		if(animate)
			transaction.setCustomAnimations(R.animator.in_from_right, R.animator.out_to_left);

		// A top card that a soft call keeps is shown too.
		if(pendingMatchGame.size() + pendingFragments.size() > 0 || (soft && topFragment != null)) {
			loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
		}
		else {
			// With nothing queued and no card kept, the empty view is shown once finished is set,
			// and progress is shown otherwise.
			loader.setLayout(finished ? LoaderLayout.LAYOUT_EMPTY_VIEW : LoaderLayout.LAYOUT_PROGRESS);
        }

		// Starts counting at the fragments already prepared: with 0 pending and 5 queued, i runs 0
		// and 1, so two fragments are built and 3 items stay queued.
		for(int i = pendingFragments.size(); i <= PRELOAD && pendingMatchGame.size() > 0; ++i) {
            MatchGameItemFragment fragment = MatchGameItemFragment.createInstance(pendingMatchGame.poll());
            pendingFragments.add(fragment);
        }

		// Counted after items moved into fragments, so 11 queued items with 2 moved leaves 9,
		// which is below 10 and triggers a load.
		if(pendingMatchGame.size() < MIN_BARRIER && !finished){
			Log.d(TAG, String.format("Had %d, so loaded more items", pendingMatchGame.size()));
			loadMoreItems();
		}

		if(!soft && topFragment != null) {
			transaction.remove(topFragment);
			// The removed card loses its callback, so the end of its exit animation cannot clear
			// the flag for the incoming card.
			topFragment.setCallback(null);
			topFragment = null;
		}

		if(!soft || topFragment == null) {
			if(pendingFragments.size() > 0) {
				topFragment = pendingFragments.poll();
				topFragment.setCallback(this);
				// Set only when the swap animates; without animation no end callback would come to
				// clear it.
				onAnimationTransition = animate;
				transaction.add(R.id.fr_match_game_root, topFragment);
			}
		}

		// Unlike commit, commitAllowingStateLoss does not throw if the activity state was already
		// saved.
		transaction.commitAllowingStateLoss();
	}

	protected abstract void loadMoreItems();

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void addPendingMatchGameItems(List<MatchGameItem> items) {
		pendingMatchGame.addAll(items);
	}

	@Override
	public void onDestroyView() {
		// The visible card goes back to the head of the pending deque, so the recreated view shows
		// the same card first.
		if(topFragment != null) {
			getChildFragmentManager().beginTransaction().remove(topFragment).commitAllowingStateLoss();
			topFragment.setCallback(null);
			pendingFragments.addFirst(topFragment);
			topFragment = null;
		}
		super.onDestroyView();
		ButterKnife.reset(this);
		// Lets startLoad run next again once the view is recreated.
		started = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pendingFragments.clear();
		pendingMatchGame.clear();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Clearing finished allows loadMoreItems to be called again. The hard next drops the current
	 * card and, with both queues empty, shows progress.
	 */
	private void reload() {
		finished = false;
		pendingFragments.clear();
		pendingMatchGame.clear();
		next(false);
	}

	@Override
	public String getTitle() {
		return getString(R.string.fr_match_game_title);
	}

	@Override
	public void onAnimationEnd() {
		onAnimationTransition = false;
	}

	/**
	 * The Decision comes from the tag set on each button in onCreateView; clicks during a
	 * transition or with no card are ignored.
	 */
	void onDecisionClick(View v) {
		if(!onAnimationTransition && topFragment != null) {
			MatchGameItem.Decision decision = (MatchGameItem.Decision) v.getTag();
			onDecision(decision, topFragment.getMatchGameItem());
			next(false);
		}
	}

	protected abstract void onDecision(MatchGameItem.Decision decision, MatchGameItem matchGameItem);
}
