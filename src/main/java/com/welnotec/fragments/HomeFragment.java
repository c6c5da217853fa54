/*
 * Hosts a two-page pager of message threads, with friends at position 0 and everyone else at
 * position 1, and coordinates multi-select actions across both pages. Child lists report taps
 * through updateToggledItems, which fills mSelectedItems and keeps multiModeActive on while
 * anything is selected. onPrepareOptionsMenu then swaps the action bar menu and title to the
 * selection set. Delete and mark-read actions call the REST API for each selected thread and
 * update the matching child list locally, choosing the tab by the item's friend status. Tab titles
 * carry counts pushed by UserStatusService between onViewCreated and onDestroyView, and banner ads
 * are attached at view creation.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.welnotec.databases.MessageListDatabase;
import com.welnotec.fragments.components.MessagesListFragment;
import com.welnotec.fragments.components.PagerFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.HomeSubBaseMessageListFragment;
import com.welnotec.models.MessagesListItem;
import com.welnotec.models.User;
import com.welnotec.rest.API.Messages;
import com.welnotec.rest.SilentRestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.UserStatusService;
import com.welnotec.widgets.ad.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.telnolor.welnotec.R;

/**
 * HomeFragment lists the user's message threads. It encloses the chat sections and the
 * actions on them.
 */
public class HomeFragment extends PagerFragment implements UserStatusService.OnUserStatusChangedListener {
	/**
	 * Thread counts shown in the Friends and Others tab titles; set by onUserStatusChanged and
	 * zero until its first callback.
	 */
	private int friends;
	private int others;
	/**
	 * Outstanding mark-as-read requests from markSelectedRead; each success decrements it, and the
	 * success that brings it to zero triggers the list and count refresh.
	 */
	private int totalReadRequests = 0;
	/**
	 * Top banner created by loadAds during onViewCreated; onResume, onPause and onDestroyView call
	 * into it, so they rely on that having run first.
	 */
	protected PublisherAdView mAdView;
	/**
	 * True while at least one thread is selected; decides which menu onPrepareOptionsMenu inflates
	 * and what back and up do.
	 */
	private boolean multiModeActive = false;
	/**
	 * Selected threads keyed by thread id; toggling an id that is already present removes it, so
	 * an id is never held twice.
	 */
	protected HashMap<Long, MessagesListItem> mSelectedItems = new HashMap<Long, MessagesListItem>();

	public HomeFragment() {
		super();
		// Lets the host call onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	public static HomeFragment createInstance() {
		return new HomeFragment();
	}

	@Override
	public int getFragmentType() {
		return TYPE_ROOT;
	}

	@Override
	protected BaseFragment createFragmentInstance(int position) {
		// Positions must agree with getPagesCount (2) and getPageTitle: 0 is friends, 1 is others,
		// and any other value throws.
		switch (position) {
			case 0:
				return FriendMessageListFragment.createInstance();
			case 1:
				return OtherMessageListFragment.createInstance();
			default:
				throw new IllegalArgumentException("Position");
		}
	}

	@Override
	protected CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				// Combines the uppercased tab label with the latest count stored by
				// onUserStatusChanged.
				return UserStatusService.generateFriendlyText(getActivity(), getString(R.string.fr_home_tab_friends).toUpperCase(), friends);
			case 1:
				return UserStatusService.generateFriendlyText(getActivity(), getString(R.string.fr_home_tab_others).toUpperCase(), others);
			default:
				throw new IllegalArgumentException("Position");
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.inbox);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.home, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMainActivity().getMenuInflater();

		// Drops whatever was inflated before, so the menu reflects only the current mode.
		menu.clear();
		if (multiModeActive) {
			inflater.inflate(R.menu.private_chat_selected, menu);
			// Title shows the selection size, e.g. 3 after three distinct threads are toggled on.
			getMainActivity().getSupportActionBar().setTitle(getString(R.string.menu_private_chat_selection_title, mSelectedItems.size()));
			setSelectionAllMenu(menu);
			// The side menu is disabled while selecting; the isEnabled check avoids repeating the
			// call on every menu pass.
			if (getMainActivity().getSideMenuFragment() != null && getMainActivity().getSideMenuFragment().isEnabled())
				getMainActivity().getSideMenuFragment().setEnabled(false);
		} else {
			inflater.inflate(R.menu.home, menu);
			// Re-enables the side menu and restores the inbox title only on the first pass after
			// selection ends, when the side menu is still disabled.
			if (getMainActivity().getSideMenuFragment() != null && !getMainActivity().getSideMenuFragment().isEnabled()) {
				getMainActivity().getSideMenuFragment().setEnabled(true);
				getMainActivity().getSupportActionBar().setTitle(R.string.inbox);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_home_invite_friends:
				inviteFriends();
				Analytics.event("ui_action", "actionbar_press", "invite_friends");
				return true;

			case R.id.action_home_chat_mark_all_as_read:
				markAllAsRead();
				return true;

			case R.id.menu_delete:
				deleteConversations();
				return true;

			case R.id.menu_mark_read:
				markSelectedRead();
				return true;

			case R.id.menu_done:
				disableMultiSelectMode();
				return true;

			case R.id.menu_select_toggle:
				selectAllToggle();
				return true;

			// While threads are selected, the up button leaves selection mode instead of
			// navigating.
			case android.R.id.home:
				if (multiModeActive) {
					disableMultiSelectMode();
					return true;
				} else return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void disableMultiSelectMode() {
		multiModeActive = false;
		mSelectedItems.clear();
		// Children come from the child fragment manager; null slots in its list are skipped.
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (fragment != null && fragment instanceof HomeSubBaseMessageListFragment) {

				// Update all active views to leave multi-select mode
				((MessagesListFragment) ((HomeSubBaseMessageListFragment) fragment).getViewFragment()).disableMultiSelectMode(true);
			}
		}
	}

	private void deleteConversations() {
		// Asks for confirmation, then for each selected thread sends a delete request whose result
		// is ignored and removes the row from the matching tab without waiting for the server.
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.fr_home_do_you_want_delete_coversations))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete all selected threads
						for (Map.Entry<Long, MessagesListItem> entry : mSelectedItems.entrySet()) {
							Messages.deleteThread(entry.getKey(), new SilentRestListener());
							deleteThreadLocally(entry.getKey(), entry.getValue().userFriendStatus);
						}

						// Counts are refreshed after the loop, and the selection is cleared only
						// then, because disableMultiSelectMode empties the map being iterated.
						getMainActivity().getUserStatusService().refresh();
						disableMultiSelectMode();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	private void inviteFriends() {
		getWelnotecFragmentManager().pushFragment(NumberInviteFragment.createInstance());
	}

	private void markAllAsRead() {
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.fr_home_do_you_want_mark_all_as_read))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener reports itself canceled once the view is gone, so onSuccess
						// does not touch the activity or child fragments after the view is
						// destroyed.
						Messages.markAllAsRead(new SimpleRestListener() {
							@Override
							public boolean isCanceled() {
								return !isViewCreated();
							}

							@Override
							public void onSuccess(Object response) {
								// Update database
								MessageListDatabase db = MessageListDatabase.getInstance(getActivity(), Session.getInstance().getUserId());
								// Zeroes every thread's unread count in the local store to match
								// the server before the visible lists are refreshed.
								db.updateAllUnread(0);
								db.close();

								// Update home screen
								updateThreads();
								getMainActivity().getUserStatusService().refresh();
							}
						});
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	public boolean isSettingsMenuEnabled() {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registers for count updates; removed again in onDestroyView.
		getMainActivity().getUserStatusService().addMessageCountListener(this);

		// Creating the ads here gives mAdView a value before onResume runs.
		loadAds();
	}

	@Override
	protected boolean onBackButtonPressed() {
		// Back button leaves multi-select mode first
		if (multiModeActive) {
			// Same steps as disableMultiSelectMode; returning true consumes the back press so the
			// fragment stays open.
			multiModeActive = false;
			mSelectedItems.clear();
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				if (fragment != null && fragment instanceof HomeSubBaseMessageListFragment) {
					((MessagesListFragment) ((HomeSubBaseMessageListFragment) fragment).getViewFragment()).disableMultiSelectMode(true);
				}
			}

			return true;
		}
		return super.onBackButtonPressed();
	}

	@Override
	public void onDestroyView() {
		// Releases the banner before the view hierarchy is torn down.
		mAdView.destroy();

		super.onDestroyView();
		// Unregisters so later status changes do not call invalidateTitle on a destroyed view.
		getMainActivity().getUserStatusService().removeMessageCountListener(this);
	}

	@Override
	protected int getPagesCount() {
		return 2;
	}

	@Override
	public void onUserStatusChanged(UserStatusService userStatusService) {
		// Stores the new counts, and invalidateTitle redraws the tab titles through getPageTitle.
		friends = userStatusService.getFriends();
		others = userStatusService.getOthers();
		invalidateTitle();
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

	private void loadAds() {
		// Fallback zone for the top ad
		final String TOP_MOPUB_AD_UNIT_ID = "in_api_app_inbox_top";

		// DFP top banner
		mAdView = new PublisherAdView(getActivity());
		// Smart banner sizing lets the banner width follow the screen.
		mAdView.setAdSizes(AdSize.SMART_BANNER);
		mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id_top_smart));
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		// The view is placed in the top area before loading; onAdLoaded makes it visible.
		addTopView(mAdView);
		mAdView.loadAd(adRequest);

		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				// On failure a replacement banner is added to the top area; the null check skips
				// this once the fragment is detached, and any exception is logged instead of
				// propagating.
				try {
					Context context = getActivity();
					if (context != null) {
						AdView adView = new AdView(context);
						adView.setZone(TOP_MOPUB_AD_UNIT_ID);
						adView.setFormat(AdView.Format.BANNER);
						addTopView(adView);
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});

		// BOTTOM
		final String BOTTOM_MOPUB_AD_UNIT_ID = "in_api_app_inbox_bottom";
		// The bottom slot uses only the app's own AdView, with no primary request.
		AdView adView = new AdView(getActivity());
		adView.setZone(BOTTOM_MOPUB_AD_UNIT_ID);
		adView.setFormat(AdView.Format.BANNER);
		addBottomView(adView);
	}

	/**
	 * Called on each tap in a child list. Example: toggling ids 5, 7, 5 leaves {7} and the mode
	 * stays on; toggling 7 again empties the map and turns the mode off.
	 */
	public void updateToggledItems(long id, MessagesListItem object) {
		if (!mSelectedItems.containsKey(id))
			mSelectedItems.put(id, object);
		else mSelectedItems.remove(id);

		// Disable multiSelect mode if empty
		multiModeActive = mSelectedItems.size() != 0;
	}
	
	public boolean isMultiModeActive(){
		return multiModeActive;
	}

	public void updateThreads() {
		// getFragments can return null before any child is added, hence the check.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment instanceof HomeSubBaseMessageListFragment) {
					((MessagesListFragment) ((HomeSubBaseMessageListFragment) fragment).getViewFragment()).refresh();
				}
			}
		}
	}

	public void markSelectedRead() {
		// We need to store total number of requests so we can refresh thread
		// after all requests are finished
		totalReadRequests = 0;
		for (Map.Entry<Long, MessagesListItem> entry : mSelectedItems.entrySet()) {
			if (entry.getValue().unread != 0)
				totalReadRequests++;
		}

		// Mark all selected items as read_messages
		for (final Map.Entry<Long, MessagesListItem> entry : mSelectedItems.entrySet()) {
			if (entry.getValue().unread != 0) {
				Messages.markAsRead(entry.getValue().userId, new SimpleRestListener() {

					@Override
					public boolean isCanceled() {
						return !isViewCreated();
					}

					@Override
					public void onSuccess(Object response) {
						// Each success updates only its own row; the last one to finish refreshes
						// all lists and the counts.
						markAsReadLocally(entry.getKey(), entry.getValue().userFriendStatus);

						if (--totalReadRequests == 0) {
							updateThreads();
							getMainActivity().getUserStatusService().refresh();
						}
					}

				});
			}
		}
		// Selection mode ends right after the requests are sent, before any of them complete.
		disableMultiSelectMode();
	}

	/**
	 * Routes the local removal to the tab that holds the thread, chosen by its friend status.
	 */
	public void deleteThreadLocally(Long thread, User.FriendStatus status) {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				// Only a thread with friend status YES lives in the Friends tab, as in
				// MessagesListFragment. Every other status maps to the Others tab.
				if (status != User.FriendStatus.YES) {
					if (fragment instanceof OtherMessageListFragment) {
						((OtherMessageListFragment) fragment).getViewFragment().deleteThread(thread);
					}
				} else {
					if (fragment instanceof FriendMessageListFragment) {
						((FriendMessageListFragment) fragment).getViewFragment().deleteThread(thread);
					}
				}
			}
		}
	}

	/**
	 * Same routing as deleteThreadLocally, marking the row read instead of removing it.
	 */
	public void markAsReadLocally(Long thread, User.FriendStatus status) {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (status != User.FriendStatus.YES) {
					if (fragment instanceof OtherMessageListFragment) {
						((OtherMessageListFragment) fragment).getViewFragment().markAsRead(thread);
					}
				} else {
					if (fragment instanceof FriendMessageListFragment) {
						((FriendMessageListFragment) fragment).getViewFragment().markAsRead(thread);
					}
				}
			}
		}
	}

	public void selectAllToggle() {
		// Acts only on the visible page, so select-all never touches the other tab.
		Object fragment = getCurrentActiveFragment();
		if (fragment != null) {
			if (fragment instanceof FriendMessageListFragment) {
				((FriendMessageListFragment) fragment).getViewFragment().toggleSelectionAll();
			} else if (fragment instanceof OtherMessageListFragment) {
				((OtherMessageListFragment) fragment).getViewFragment().toggleSelectionAll();
			}
		}
	}

	/**
	 * Called from onPrepareOptionsMenu after the selection menu, which provides
	 * menu_select_toggle, is inflated; the label becomes "select none" when the visible tab is
	 * fully selected and "select all" otherwise.
	 */
	public void setSelectionAllMenu(Menu menu) {
		Object fragment = getCurrentActiveFragment();
		if (fragment != null) {
			boolean selected = false;
			if (fragment instanceof FriendMessageListFragment) {
				selected = ((FriendMessageListFragment) fragment).getViewFragment().isSelectedAll();
			} else
			if (fragment instanceof OtherMessageListFragment) {
				selected = ((OtherMessageListFragment) fragment).getViewFragment().isSelectedAll();
			}
			MenuItem item = menu.findItem(R.id.menu_select_toggle);
			item.setTitle(selected ? R.string.menu_select_none : R.string.menu_select_all);
		}
	}

	@Override
	public void primaryItemUpdated() {
		super.primaryItemUpdated();
		if (multiModeActive) {
			// Force update options menu
			getMainActivity().supportInvalidateOptionsMenu();
		}
	}
}
