/*
 * Lists the users from the match game likes endpoint, 50 per page. Each row opens the user's
 * profile and carries wink and message buttons. Loading is delayed: startLoad attaches a
 * LoaderAdapter wrapping MyAdapter, and the list then asks onListViewLoad for pages. If the list
 * view does not exist yet, the load is deferred to onViewCreated. Pull to refresh and
 * silentRefresh reset the list, which requests page 1 again and replaces the rows when the answer
 * arrives. The empty view's button opens the game page.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.welnotec.fragments.components.DelayedLoadFragment;
import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.models.MatchGameItem;
import com.welnotec.models.User;
import com.welnotec.rest.API.Entertainment;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.EmptyListView;
import com.welnotec.widgets.LoaderListView;
import com.welnotec.widgets.UserListItemWidget;
import com.welnotec.widgets.adapters.WelnotecArrayAdapter;
import com.welnotec.widgets.adapters.LoaderAdapter;

import lt.telnolor.welnotec.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MatchGameLikesFragment extends MyListFragment implements DelayedLoadFragment, EmptyListView.OnEmptyListButtonClickListener, LoaderListView.OnListViewLoadListener, OnRefreshListener {

	/**
	 * Page size sent with each request.
	 */
	private static final int LIMIT = 50;

	public static MatchGameLikesFragment createInstance() {
		return new MatchGameLikesFragment();
	}

	/**
	 * pendingLoad holds a startLoad that came before the view existed. firstPage tells the shared
	 * response handler whether to clear rows first.
	 */
	private boolean pendingLoad;
	private MyAdapter adapter;
	private LoaderAdapter loaderAdapter;
	private boolean silentRefresh;
	private boolean firstPage;

	/**
	 * Returns null so the list has no adapter, and loads nothing, until startLoad attaches
	 * loaderAdapter.
	 */
	@Override
	protected ListAdapter createAdapter() {
		adapter = new MyAdapter(getActivity());
		loaderAdapter = new LoaderAdapter(adapter);
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the adapter gone, isCanceled turns true and late responses are dropped.
		adapter = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		EmptyListView emptyListView = new EmptyListView(getActivity());
		emptyListView.setText(R.string.fr_match_game_likes_empty_list);
		emptyListView.setButton1Text(R.string.widget_empty_list_play_match_game);
		emptyListView.setButton2Visible(false);
		emptyListView.setOnEmptyListButtonClickListener(this);
		setEmptyView(emptyListView);

		getListView().setDividerHeight(0);

		if(pendingLoad) {
			pendingLoad = false;
			startLoad();
		}
	}

	/**
	 * One listener serves every page request, so firstPage reflects the most recent request.
	 */
	private RestListener<MatchGameItem[]> restListener = new SimpleRestListener<MatchGameItem[]>() {
		@Override
		public void onSuccess(MatchGameItem[] response) {
			if(response != null) {
				if(getPullToRefreshLayout().isRefreshing()) {
					getPullToRefreshLayout().setRefreshComplete();
				}

				if(silentRefresh) {
					silentRefresh = false;
				}

				// An empty page marks the end. With 120 likes, pages of 50, 50 and 20 load, and
				// page 4 comes back empty and stops paging.
				boolean completed = (response.length == 0);

				if(completed) {
					adapter.addAll(response);
				}
				else {
					// Only page 1 (a first load or a refresh) replaces the rows; later pages append.
					if(firstPage) adapter.clear();
					adapter.addAll(response);
				}

				// The list and the loader row are both told whether another page may follow.
				getListView().notifyCompletedLoad(!completed);
				loaderAdapter.setShowLoader(!completed);
			}
		}

		@Override
		public void onError(RestError error) {
			super.onError(error);
		}

		@Override
		public boolean isCanceled() {
			return adapter == null;
		}
	};


	@Override
	public void onListViewLoad(int page, LoaderListView loader) {
		// Sent only once startLoad has attached the adapter, which asks for page 1 again: an answer
		// to the list's first call could come after page 2 was asked for and be added twice.
		if(getAdapter() == null) return;
		firstPage = page == 1;
		Entertainment.getMatchGameLikes(page, LIMIT, restListener);
	}

	@Override
	public void onRefreshStarted(View view) {
		// Resetting makes the list request page 1 again; the refresh spinner is stopped in
		// onSuccess.
		getListView().reset();
	}

	@Override
	public void startLoad() {
		// Needs both the list view and the adapters built by createAdapter; once the adapter is
		// attached, later calls do nothing.
		if(getListView() != null && loaderAdapter != null) {
			if(getAdapter() == null) {
				setAdapter(loaderAdapter);
			}
		}
		else {
			pendingLoad = true;
		}
	}

	/**
	 * Called by the parent pager after a yes or maybe decision, and reloads from page 1 without
	 * the pull to refresh gesture.
	 */
	public void silentRefresh() {
		silentRefresh = true;
		getListView().reset();
	}

	@Override
	public void onButton1Click(View v) {
		// Index 0 is the game page in the parent pager.
		getMainActivity().openMatchGamePage(0);
	}

	@Override
	public void onButton2Click(View v) {

	}

	/**
	 * Rows are recycled. The wink button is always added first and the message button second, so
	 * getAction(0) and getAction(1) find them on any reused row.
	 */
	private class MyAdapter extends WelnotecArrayAdapter<MatchGameItem> {
		public MyAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserListItemWidget view;

			if(convertView == null) {
				view = new UserListItemWidget(getContext());
				view.setOnClickListener(profileViewAction);

				ImageButton action = new ImageButton(getContext());
				action.setBackgroundResource(0);
				action.setScaleType(ImageView.ScaleType.FIT_CENTER);
				action.setImageResource(R.drawable.winked);
				action.setOnClickListener(winkActionAction);
				view.addAction(action);

				action = new ImageButton(getContext());
				action.setBackgroundResource(0);
				action.setScaleType(ImageView.ScaleType.FIT_CENTER);
				action.setImageResource(R.drawable.action_new_message_dark_no_padding);
				action.setOnClickListener(writeMessageAction);
				view.addAction(action);
			}
			else {
				view = (UserListItemWidget) convertView;
			}

			MatchGameItem item = getItem(position);

			view.setUser(item.user);
			// The user is stored as the tag on the row and on both buttons, because the shared
			// click listeners read it back from the clicked view.
			view.setTag(item.user);

			ImageButton button = (ImageButton) view.getAction(0);
			button.setTag(item.user);
			// A selected wink button marks a user already winked at.
			button.setSelected(item.user.isWinked());

			button = (ImageButton) view.getAction(1);
			button.setTag(item.user);

			view.setDescription(item.user.getUserFriendlyLocation(getActivity()));

			return view;
		}

		private View.OnClickListener profileViewAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = (User) v.getTag();
				getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance(user));
			}
		};

		private View.OnClickListener writeMessageAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = (User) v.getTag();
				getWelnotecFragmentManager().pushFragment(PrivateChatFragment.createInstance(user));
			}
		};

		private View.OnClickListener winkActionAction = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final User user = (User) v.getTag();

				// A wink is sent only once per user. On success the user and the button are
				// marked, and isCanceled drops the answer once this fragment's view is gone.
				if(!user.isWinked()) {
					Profile.wink(user.id, new SimpleRestListener() {
						@Override
						public void onSuccess(Object response) {
							user.winked = true;
							v.setSelected(true);
						}

						@Override
						public void onError(RestError error) {

						}

						@Override
						public boolean isCanceled() {
							return !isViewCreated();
						}
					});
				}
			}
		};
	}
}
