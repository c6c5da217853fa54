package com.welnotec.fragments.components;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.welnotec.databases.MessageListDatabase;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.Chat;
import com.welnotec.models.MembersSearchParams;
import com.welnotec.models.MessagesListItem;
import com.welnotec.models.User;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.API.Messages;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.services.ChatService;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.BadgeBitmapBuilder;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.WelnotecNetworkImageView;
import com.welnotec.widgets.LoaderListView;
import com.welnotec.widgets.adapters.WelnotecSelectableArrayAdapter;
import com.welnotec.widgets.adapters.LoaderAdapter;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import lt.telnolor.welnotec.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Inbox list for one message category: shows cached threads from the per-user database at once,
 * pages in server threads, polls the online state of listed users and takes live chat messages
 * from ChatService.
 */
public class MessagesListFragment extends SubBaseFragment implements Handler.Callback, ChatService.OnReceivedMessage, LoaderListView.OnListViewLoadListener, WelnotecSelectableArrayAdapter.MultiSelectListener, OnRefreshListener {
	private static final String TAG = "MessagesListFragment";
	private static final String ARG_CATEGORY = "category";
	private static final int HANDLE_REFRESH_ONLINE = 0;

	/**
	 * Page size for server paging; also the number of cached rows read back from the database.
	 */
	private static final int LIMIT = 50; // items per page for loading
	/**
	 * Delay between online-state polls, 30 * 1000 = 30000 ms.
	 */
	private static final int REFRESH_INTERVAL = 30 * 1000; // 30 sec

	private MessageListDatabase messageListDatabase;
	private int bottomSpace;
	private Messages.MessageListCategory category;
	View emptyView;
	private Handler handler;

	public static MessagesListFragment createInstance(Messages.MessageListCategory category) {
		Bundle args = new Bundle(1);
		args.putParcelable(ARG_CATEGORY, category);
		MessagesListFragment f = new MessagesListFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The category comes only from the arguments, so instances must be built through
		// createInstance.
		category = getArguments().getParcelable(ARG_CATEGORY);
		// The database is per logged-in user id and stays open until onDestroy.
		messageListDatabase = MessageListDatabase.getInstance(getActivity(), Session.getInstance().getUserId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message_list, container, false);

		ButterKnife.inject(this, v);

		// bottomSpace may have been set by setBottomSpace before this view existed, so it is
		// applied here.
		loaderListView.setBottomSpace(bottomSpace);
		loaderListView.setEmptyView(emptyView);
		loaderListView.setOnListViewLoadListener(this);

		adapter = new MessagesAdapter(getActivity().getApplicationContext());
		// Cached rows are marked as old data, so the first page from the server replaces them
		// instead of being appended.
		adapter.setOldData(this.messageListDatabase.getItems(LIMIT, category));
		adapter.setMultiSelectListener(this);
		loaderAdapter = new LoaderAdapter(adapter);

		// Created here and dropped in onDestroyView; onResume and onPause rely on it being set
		// between those two points.
		handler = new Handler(this);

		ActionBarPullToRefresh.from(getMainActivity())
				.theseChildrenArePullable(loaderListView)
				.listener(this)
				.setup(pullToRefreshLayout);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loaderListView.setAdapter(loaderAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler = null;
		ButterKnife.reset(this);
		loaderAdapter = null;
		adapter = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.messageListDatabase.close();
		this.messageListDatabase = null;
	}

	public void setBottomSpace(int height) {
		bottomSpace = height;
		if (loaderListView != null)
			loaderListView.setBottomSpace(height);
	}

	LoaderListView loaderListView;
	private LoaderAdapter loaderAdapter;

	public void onItemClick(ListView parent, int position) {
		// Rows that yield no MessagesListItem are logged and ignored.
		MessagesListItem messagesListItem = Utils.as(parent.getAdapter().getItem(position), MessagesListItem.class);

		if (messagesListItem == null) {
			Crashlytics.logException(new Exception("User somehow clicked on " + position + " items which return null"));
			return;
		}

		/** In multi-select mode a click toggles the selection instead of opening the chat */
		if (messagesListItem.threadId != null && adapter != null) {
			BaseFragment fr = getWelnotecFragmentManager().getTopFragment();
			// Reads as (multi-select) OR (HomeFragment on top AND its multi mode active), because
			// && binds tighter than ||.
			if (adapter.isInMultiSelectMode() || fr instanceof HomeFragment && ((HomeFragment) fr).isMultiModeActive()) {
				adapter.toggleSelection(messagesListItem.threadId, messagesListItem);
				return;
			}
		}

		User user = messagesListItem.getUser();

		getWelnotecFragmentManager().pushFragment(PrivateChatFragment.createInstance(user));
		// Opening a thread takes its unread count off the matching status counter; other
		// categories leave the counters untouched.
		switch (category) {
			case FRIENDS:
				getMainActivity().getUserStatusService().addCountsFriends(-messagesListItem.unread);
				break;
			case OTHERS:
				getMainActivity().getUserStatusService().addCountOthers(-messagesListItem.unread);
				break;
		}

		Analytics.localyticsEvent("message_read", new StringMapBuilder()
						.add("unread_state", messagesListItem.unread > 0 ? "unread" : "read")
						.add("type", category.getName())
						.build()
		);
	}

	public boolean onItemLongClick(ListView parent, int position) {
		MessagesListItem messagesListItem = Utils.as(parent.getAdapter().getItem(position), MessagesListItem.class);
		if (messagesListItem == null) {
			Crashlytics.logException(new Exception("User somehow clicked on " + position + " items which return null"));
			return false;
		}

		if (messagesListItem.threadId != null) {
			adapter.toggleSelection(messagesListItem.threadId, messagesListItem);
			return true;
		}
		return false;
	}


	@Override
	public void onResume() {
		super.onResume();
		ChatService chatService = getChatService();
		if (chatService != null)
			chatService.registerOnReceivedMessage(this);
		adapter.notifyDataSetChanged();

		// First online poll 30 s after resume; refreshOnline schedules the next one, and onPause
		// removes any pending poll.
		handler.sendEmptyMessageDelayed(HANDLE_REFRESH_ONLINE, REFRESH_INTERVAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getChatService() != null)
			getChatService().unregisterOnReceivedMessage(this);

		handler.removeMessages(HANDLE_REFRESH_ONLINE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean consume = true;
		switch (msg.what) {
			case HANDLE_REFRESH_ONLINE:
				refreshOnline();
				break;
			default:
				consume = false;
		}
		return consume;
	}

	private void refreshOnline() {
		// With an empty list nothing is requested and no next poll is scheduled, so polling stops
		// until the next onResume.
		final int total = adapter.getCount();
		if (total == 0)
			return;
		int[] ids = new int[total];

		for (int i = 0; i < total; i++) {
			// One id per row, so a user with several threads is sent more than once.
			ids[i] = ((MessagesListItem) adapter.getItem(i)).userId;
		}

		if (ids.length > 0) {
			Members.getOnline(ids, refreshOnlineListener);
			handler.sendEmptyMessageDelayed(HANDLE_REFRESH_ONLINE, REFRESH_INTERVAL);
		}
	}

	@Override
	public void onReceivedMessage(String jid, Chat chat) {
		if (isViewCreated()) {
			adapter.incUnread(jid, chat);
		}
	}

	void onMeetNewPeopleClick() {
		getMainActivity().openMeetingPage(0);
		Analytics.event("empty_list", "button_press", "inbox_meet_people");
	}

	void onPlayMatchGame() {
		getMainActivity().openMatchGamePage(0);
		Analytics.event("empty_list", "button_press", "inbox_match_game");
	}

	private RestListener<User[]> refreshOnlineListener = new SimpleRestListener<User[]>() {
		@Override
		public void onSuccess(User[] response) {
			if (response.length == 0 || adapter.getCount() == 0)
				return;

			// Keyed by user id; if the response repeats an id, the last entry wins.
			SparseArray<User> map = new SparseArray<User>(response.length);

			for (User u : response) {
				map.put(u.id, u);
			}

			// Every row of a returned user gets the new flag; users missing from the response keep
			// their old value.
			for (int i = adapter.getCount() - 1; i >= 0; i--) {
				MessagesListItem o = adapter.getItem(i);
				if (map.indexOfKey(o.userId) >= 0) {
					o.userOnline = map.get(o.userId).online;
				}
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean isCanceled() {
			return !isViewCreated();
		}
	};

	// Load more
	@Override
	public void onListViewLoad(final int page, final LoaderListView loaderListView) {
		// On the first page loaded after a reset, this response replaces the cached rows through
		// addAll.
		Messages.all(category, page, LIMIT, new SimpleRestListener<MessagesListItem[]>() {
			@Override
			public void onSuccess(MessagesListItem[] response) {
				// An empty page ends paging and hides the loader row.
				boolean hasMore = response.length > 0;
				// A first page replaces the rows shown, also when empty or when refreshes overlap.
				if (page == 1) adapter.markAsOldData();
				if (hasMore || page == 1) adapter.addAll(response);
				loaderAdapter.setShowLoader(hasMore);
				loaderListView.notifyCompletedLoad(hasMore);

				if (page == 1 && messageListDatabase != null)
					messageListDatabase.setData(Lists.reverse(Lists.newArrayList(response)), category);

				// Also runs after plain load-more pages; it is not limited to pull-to-refresh.
				pullToRefreshLayout.setRefreshComplete();
			}

			@Override
			public boolean isCanceled() {
				return !isViewCreated();
			}
		});
	}

	// Refresh
	@Override
	public void onRefreshStarted(View view) {
		// Current rows stay visible until the next page arrives, and that page then clears them.
		adapter.markAsOldData();
		loaderListView.reset();
	}

	PullToRefreshLayout pullToRefreshLayout;

	private MessagesAdapter adapter;

	public void refresh() {
		adapter.markAsOldData();
		loaderListView.reset();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMultiSelectStateChanged(boolean mode) {
		getMainActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onItemAdded(long id) {
		getMainActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onItemRemoved(long id) {
		getMainActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// The adapter is null after onDestroyView; the menu is then left as is.
		if (adapter == null) return;

		if (adapter.isInMultiSelectMode()) {
			MenuInflater inflater = getMainActivity().getMenuInflater();
			menu.clear();
			inflater.inflate(R.menu.private_chat_selected, menu);
		}

		super.onPrepareOptionsMenu(menu);
	}

	class MessagesAdapter extends WelnotecSelectableArrayAdapter<MessagesListItem> {
		/**
		 * Counts messages from jids that have no row yet while their user search is in flight.
		 */
		private HashMap<String, Integer> pendingUserLoading = new HashMap<String, Integer>();

		public MessagesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = View.inflate(getContext(), R.layout.message_listitem, null);
			}

			MessagesListItem item = getItem(position);

			WelnotecNetworkImageView avatar = (WelnotecNetworkImageView) v.findViewById(R.id.message_listitem_avatar);
			ImageView online = (ImageView) v.findViewById(R.id.message_listitem_online);
			TextView nick = (TextView) v.findViewById(R.id.message_listitem_nick);
			TextView preview = (TextView) v.findViewById(R.id.message_listitem_preview);
			ImageView markedAsToggle = (ImageView) v.findViewById(R.id.message_listitem_selected);

			avatar.setImageUrl(item, avatar.getLayoutParams().width, MyApp.getInstance().getImageLoaderMultiThread());

			if (isInMultiSelectMode() && item.threadId != null) {
				markedAsToggle.setVisibility(View.VISIBLE);

				if (isSelected(item.threadId)) {
					markedAsToggle.setImageResource(R.drawable.action_item_selected);
				} else {
					markedAsToggle.setImageResource(R.drawable.action_item_unselected);
				}
			} else {
				markedAsToggle.setVisibility(View.GONE);
			}

			online.setVisibility(item.isOnline() ? View.VISIBLE : View.GONE);
			// For example, nick "abc" and age 24 show as "abc, 24".
			nick.setText(String.format("%s, %d", item.userNick, item.userAge));
			preview.setText(item.preview);
			if (item.unread == 0) {
				nick.setCompoundDrawables(null, null, null, null);
			} else {
				BitmapDrawable b = new BadgeBitmapBuilder()
						.setBackgroundColor(getResources().getColor(R.color.badge_red))
						.setSize(getResources().getDimensionPixelSize(R.dimen.text_size_small))
						.setText(String.valueOf(item.unread))
						.buildBitmapDrawable(getResources());
				nick.setCompoundDrawables(null, null, b, null);
			}

			return v;
		}

		@Override
		public void toggleSelection(long id, MessagesListItem object) {
			// Let HomeFragment track the toggled item
			BaseFragment fr = getWelnotecFragmentManager().getTopFragment();
			if (fr instanceof HomeFragment) {
				((HomeFragment) fr).updateToggledItems(id, object);
			}
			super.toggleSelection(id, object);
		}

		public void toggleSelectionAll() {

			BaseFragment fr = getWelnotecFragmentManager().getTopFragment();
			if (fr instanceof HomeFragment) {
				HomeFragment frag = (HomeFragment) fr;
				// If not every row is selected, the unselected ones are selected; otherwise all
				// are unselected. Each change is reported to HomeFragment, and nothing happens
				// unless it is on top.
				boolean notAllSelected = adapter.getCount() != mSelectedItems.size();
				if (notAllSelected) {
					for (int i = 0; i < adapter.getCount(); i++) {
						//If item isn't selected
						if (!isSelected(adapter.getItem(i).threadId)) {
							frag.updateToggledItems(adapter.getItem(i).threadId, adapter.getItem(i));
							setSelected(adapter.getItem(i).threadId, adapter.getItem(i));
						}
					}
				} else {
					for (int i = 0; i < adapter.getCount(); i++) {
						//If item is selected
						if (isSelected(adapter.getItem(i).threadId)) {
							frag.updateToggledItems(adapter.getItem(i).threadId, adapter.getItem(i));
							setUnselected(adapter.getItem(i).threadId);
						}
					}
				}
			}
		}

		public void incUnread(String jid, Chat chat) {
			// The preview keeps at most 50 characters plus "...", so an 80-character text becomes
			// 53.
			String message = chat.text.length() > 50 ? chat.text.substring(0, 50) + "...": chat.text;
			// The search starts at the last row, and jids are compared ignoring case; only the
			// first match is updated.
			for (int i = getCount() - 1; i >= 0; i--) {
				MessagesListItem mli = getItem(i);
				if (mli.userJid != null && mli.userJid.equalsIgnoreCase(jid)) {
					mli.unread++;
					mli.preview = message;
					moveToBegin(mli);
					if (messageListDatabase != null) {
						messageListDatabase.pushItem(mli, category);
					}

					return;
				}
			}
			// Further messages during a pending search only raise the count, so one jid never
			// triggers two searches at once.
			if (pendingUserLoading.containsKey(jid)) {
				pendingUserLoading.put(jid, pendingUserLoading.get(jid) + 1);
			} else {
				pendingUserLoading.put(jid, 1);
				// Searches by the part of the jid before '@', so "abc@host" searches "abc".
				Members.search(new MembersSearchParams(jid.split("@")[0]), new SearchUserListener(jid, message));
			}
		}

		class SearchUserListener extends SimpleRestListener<User[]> {
			private String jid;
			private String preview;

			SearchUserListener(String jid, String preview) {
				this.jid = jid;
				this.preview = preview;
			}

			@Override
			public void onSuccess(User[] response) {
				// The pending entry is kept here, so later messages from this jid only add to its
				// count and start no new search.
				if (response.length == 0) {
					Log.e(TAG, String.format("User %s was not found", jid));
				} else {
					User u = response[0];
					// Friends belong only to the FRIENDS list and everyone else only to OTHERS; a
					// mismatch drops the pending count.
					if (u.friendStatus == User.FriendStatus.YES && category != Messages.MessageListCategory.FRIENDS) {
						// A friend, but this list is not the friends category, skip it
						pendingUserLoading.remove(jid);
						return;
					} else if (u.friendStatus != User.FriendStatus.YES && category != Messages.MessageListCategory.OTHERS) {
						pendingUserLoading.remove(jid);
						return;
					}

					MessagesListItem item = new MessagesListItem();

					// Unread equals every message counted while the search ran.
					item.unread = pendingUserLoading.get(jid);
					item.userId = u.id;
					item.userJid = u.jid;
					item.userOnline = u.isOnline();
					item.userThumb = u.thumb;
					item.userThumb2 = u.thumb2;
					item.userNick = u.nick;
					item.userFriendStatus = u.friendStatus;
					item.userAge = u.age;
					item.preview = preview;

					insert(item, 0);

					if (messageListDatabase != null) {
						// When the server's friend status differs from the cached one, the friends
						// list is reloaded.
						boolean isFriend = messageListDatabase.isFriend(u.id);
						if (getMainActivity().getFriendsService() != null) {
							if (u.friendStatus == User.FriendStatus.YES && !isFriend) {
								getMainActivity().getFriendsService().refresh();
							} else if (u.friendStatus != User.FriendStatus.YES && isFriend) {
								getMainActivity().getFriendsService().refresh();
							}
						}
						messageListDatabase.pushItem(item, category);
					}

					pendingUserLoading.remove(jid);

					// Let HomeFragment refresh its threads
					if (getWelnotecFragmentManager().getTopFragment() instanceof HomeFragment) {
						((HomeFragment)getWelnotecFragmentManager().getTopFragment()).updateThreads();
					}
					getMainActivity().getUserStatusService().refresh();
				}

			}

			@Override
			public boolean isCanceled() {
				// After onDestroyView the adapter is null, so late results are dropped.
				return adapter == null;
			}
		}


		@Override
		public long getItemId(int position) {
			// Row ids are user ids, while selection is keyed by threadId.
			return getItem(position).userId;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public void moveToBegin(MessagesListItem mli) {
			// Suspends auto-notify so remove and insert cause one redraw;
			// ArrayAdapter.notifyDataSetChanged turns auto-notify back on.
			setNotifyOnChange(false);
			remove(mli);
			insert(mli, 0);
			notifyDataSetChanged();
		}

		/**
		 * Replaces all rows and marks them as old, so the next addAll clears them first.
		 */
		public void setOldData(List<MessagesListItem> all) {
			clear();
			super.addAll(all);
			oldData = true;
		}

		// The adapter first shows cached items from the database; when a real list arrives,
		// the cached items are replaced
		private boolean oldData;

		public void markAsOldData() {
			oldData = true;
		}

		@Override
		public void addAll(Collection<? extends MessagesListItem> collection) {
			// The first add after a mark clears the old rows, then the flag is reset.
			if (oldData) {
				clear();
				oldData = false;
			}
			super.addAll(collection);
		}

		@Override
		public void addAll(MessagesListItem ... items) {
			if (oldData) {
				clear();
				oldData = false;
			}

			super.addAll(items);
		}


	}

	public void disableMultiSelectMode(boolean notify) {
		if (adapter != null) adapter.disableMultiSelectMode(notify);
	}

	public void deleteThread(Long id) {
		if (messageListDatabase != null) {
			messageListDatabase.deleteThread(id);

			if (adapter != null) {
				// After a delete the list is reloaded from the cache and marked as old.
				adapter.setOldData(messageListDatabase.getItems(LIMIT, category));
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only ids among the selected items are affected; any other id does nothing.
	 */
	public void markAsRead(Long id) {
		// Clears the unread count of the selected thread in the database and the adapter
		if (adapter != null)
			if (adapter.getSelectedItems().get(id) != null)
				if (messageListDatabase != null) {
					messageListDatabase.updateUnread(adapter.getSelectedItems().get(id).userId, 0);
					adapter.getSelectedItems().get(id).unread = 0;
				}
	}

	public void toggleSelectionAll() {
		if (adapter != null) adapter.toggleSelectionAll();
	}

	public boolean isSelectedAll() {
		return adapter.isSelectedAll();
	}
}
