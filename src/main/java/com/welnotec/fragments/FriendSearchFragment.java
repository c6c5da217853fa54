/*
 * Shows the user's friends, filtered locally by nick as the search field changes, above a second
 * section of member search results fetched page by page from the server when a query is submitted.
 * The friend list comes from the friends service into originFriends, and applyFriends copies the
 * matching entries into the adapter. The adapter places them before the paged search results it
 * stores itself and gives each section its own sticky header. Paging detaches the scroll listener
 * while a page is requested and reattaches it when a non-empty page arrives, so one page request
 * runs at a time. Friend rows can be long-pressed into a multi-select mode whose action-bar menu
 * unfriends the selection after confirmation, and adding or unfriending also moves the chat
 * thread's category in the local message database.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.welnotec.databases.MessageListDatabase;
import com.welnotec.fragments.manager.MainBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.FriendModel;
import com.welnotec.models.MembersSearchParams;
import com.welnotec.models.User;
import com.welnotec.rest.API.Groups;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.API.Messages;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.EmptyListView;
import com.welnotec.widgets.ListViewGroupHeaderView;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.UserListItemWidget;
import com.welnotec.widgets.adapters.WelnotecSelectableArrayAdapter;
import com.welnotec.widgets.adapters.StickyLoaderAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lt.telnolor.welnotec.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own search-view, list-click and multi-select listener; the view fields are null
 * between onDestroyView and the next onCreateView, and the REST callbacks check that through
 * isCanceled.
 */
public class FriendSearchFragment extends MainBaseFragment implements
        SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener,
        WelnotecSelectableArrayAdapter.MultiSelectListener {
    private static final String TRACK_TITLE = "Friends list";

    /**
     * Argument key for the starting term; onDestroyView writes the current friend filter back
     * under it, so a later onCreate starts from that filter.
     */
    private static final String ARG_SEARCH_TERM = "search_term";
    /**
     * Number of rows asked for in each member search page.
     */
    private static final int LIMIT = 10;
    /**
     * searchTerm drives the server member search and friendsFilterTerm the local nick filter over
     * friends; onCreate starts both from the argument, and afterwards they change independently.
     */
    private String searchTerm, friendsFilterTerm;
    /**
     * 1-based number of the next search page; load sends it and then increments it, and reset puts
     * it back to 1.
     */
    private int page = 1;
    /**
     * Reused for as long as its nickPart matches searchTerm ignoring case; see getSearchParams.
     */
    private MembersSearchParams cachedSearchParams;
    /**
     * Prebuilt empty views for the three no-result cases; pendingEmptyListView keeps a choice made
     * before the loader layout existed.
     */
    private EmptyListView nothingFoundEmptyListView, noMembersEmptyListView,
            noFriendsEmptyListView, pendingEmptyListView;
    /**
     * Full friend list in server order, null until loadFriendList succeeds; it feeds the local
     * filter and keeps friends out of the search results.
     */
    private LinkedHashSet<FriendModel> originFriends;

    /**
     * The term travels in the arguments bundle, which onCreate reads back.
     */
    public static FriendSearchFragment createInstance(String searchTerm) {
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_SEARCH_TERM, searchTerm);

        final FriendSearchFragment fragment = new FriendSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static FriendSearchFragment createInstance() {
        return createInstance("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument becomes the empty string, because getSearchParams calls
        // equalsIgnoreCase on searchTerm.
        searchTerm = getArguments().getString(ARG_SEARCH_TERM);
        if (searchTerm == null) {
            searchTerm = "";
        }
        // Starting the friend filter from the same term means a fragment opened with a term first
        // shows only friends matching it.
        friendsFilterTerm = searchTerm;
        // Without this the fragment gets no onPrepareOptionsMenu calls, and the search view is
        // never wired to this class.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_friend_search,
                container, false);
        // Fills loader and listView; setEmptyListView below needs loader set, or it only stores a
        // pending choice.
        ButterKnife.inject(this, view);

        // nothing to show
        noFriendsEmptyListView = new EmptyListView(getActivity());
        // Shown when no filter is typed and nothing is listed; its buttons open contact invites
        // and the meeting page.
        noFriendsEmptyListView.setText(R.string.fr_friend_search_empty_list);
        noFriendsEmptyListView.setButton1Text(R.string.widget_empty_list_invite_friends);
        noFriendsEmptyListView.setButton2Text(R.string.widget_empty_list_meet_new_people);
        noFriendsEmptyListView
                .setOnEmptyListButtonClickListener(new EmptyListView.OnEmptyListButtonClickListener() {
                    @Override
                    public void onButton1Click(View view) {
                        getWelnotecFragmentManager().pushFragment(
                                NumberInviteFragment.createInstance());
                    }

                    @Override
                    public void onButton2Click(View view) {
                        getMainActivity().openMeetingPage(0);
                    }
                });
        // Нет друзей совпадающих по поиску (про друзей)
        noMembersEmptyListView = new EmptyListView(getActivity());
        // Shown while a typed filter matches no friend; its single button runs the server search
        // with that same text.
        noMembersEmptyListView.setText(R.string.fr_friend_search_empty_friend_list);
        noMembersEmptyListView.setButton1Text(R.string.fr_friend_search_btn_search);
        noMembersEmptyListView.setButton2Visible(false);
        noMembersEmptyListView
                .setOnEmptyListButtonClickListener(new EmptyListView.OnEmptyListButtonClickListener() {
                    @Override
                    public void onButton1Click(View view) {
                        // Uses the filter text as onQueryTextChange stored it, already lowercased.
                        search(friendsFilterTerm);
                    }

                    @Override
                    public void onButton2Click(View view) {
                    }
                });
        // Нет поиска совпадающего (про юзеров)
        nothingFoundEmptyListView = new EmptyListView(getActivity());
        // Shown after a submitted search leaves no rows; it has no buttons.
        nothingFoundEmptyListView.setText(R.string.fr_friend_search_empty_user_list);
        nothingFoundEmptyListView.setButton1Visible(false);
        nothingFoundEmptyListView.setButton2Visible(false);
        // A choice made by onQueryTextChange or search before the view existed wins over the
        // default, and is cleared so it is applied once.
        if (pendingEmptyListView != null) {
            setEmptyListView(pendingEmptyListView);
            pendingEmptyListView = null;
        } else {
            setEmptyListView(noFriendsEmptyListView);
        }
        // MyAdapter holds both sections; StickyLoaderAdapter wraps it to add the loading row, and
        // the list gets the wrapper.
        adapter = new MyAdapter(getActivity());
        adapter.setMultiSelectListener(this);
        loaderAdapter = new StickyLoaderAdapter(adapter);
        listView.setAdapter(loaderAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    private MyAdapter adapter;
    private StickyLoaderAdapter loaderAdapter;
    @InjectView(R.id.fr_friend_search_loader)
    LoaderLayout loader;
    @InjectView(R.id.fr_friend_search_listview)
    StickyListHeadersListView listView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The friends service may not exist yet if this screen is the first to need it.
        if (getMainActivity().getFriendsService() == null) {
            getMainActivity().initFriendService();
        }
        // The friend list request and the first search page run side by side, so either can finish
        // first; onLoadedListener only skips friends once originFriends is set.
        getMainActivity().getFriendsService().loadFriendList(
                new SimpleRestListener<FriendModel[]>() {
                    @Override
                    public void onSuccess(FriendModel[] response) {
                        if (response != null) {
                            // A LinkedHashSet keeps server order while giving hash lookups for the
                            // per-result contains check in onLoadedListener.
                            originFriends = new LinkedHashSet<FriendModel>(Arrays.asList(response));
                            applyFriends();
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        // adapter is nulled in onDestroyView, so this reports the callback as
                        // canceled once the view is gone.
                        return adapter == null;
                    }
                });
        // Requests the first search page, or feeds an immediate empty result when searchTerm is
        // empty.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the injected views cleared, setEmptyListView goes back to storing its choice as
        // pending.
        ButterKnife.reset(this);

        // Nulling adapter is what cancels the friend-list callback started in onViewCreated.
        adapter = null;
        loaderAdapter = null;
        getArguments().putString(ARG_SEARCH_TERM, friendsFilterTerm);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        // Returning true marks the submit as handled, so the search view does not run its own
        // default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // search after submit
        friendsFilterTerm = newText.toLowerCase();
        // An empty field offers invite buttons when nothing is listed; non-empty text offers a
        // server search for that text.
        if (TextUtils.isEmpty(newText)) {
            setEmptyListView(noFriendsEmptyListView);
        } else {
            setEmptyListView(noMembersEmptyListView);
        }
        applyFriends();
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    /**
     * Applies the empty view to the loader now, or keeps it for onCreateView to apply.
     */
    private void setEmptyListView(EmptyListView emptyListView) {
        if (loader == null) {
            // в данном фрагменте onCreateOptionMenu может вызваться раньше,
            // чем onCreateView
            pendingEmptyListView = emptyListView;
        } else {
            loader.setEmptyView(emptyListView);
        }
    }

    /**
     * Does nothing until the friend list has loaded; each later call builds a new filtered list
     * instead of editing the last one.
     */
    private void applyFriends() {
        if (originFriends != null) {
            final ArrayList<FriendModel> filtered = new ArrayList<FriendModel>(
                    originFriends.size());
            for (FriendModel friendModel : originFriends) {
                // A null filter keeps everyone; otherwise a friend needs a non-null nick that,
                // lowercased, contains the filter, so an empty filter keeps every friend that has
                // a nick.
                if (friendsFilterTerm == null
                        || (friendModel.nick != null && friendModel.nick.toLowerCase().contains(
                                friendsFilterTerm))) {
                    filtered.add(friendModel);
                }
            }
            // The adapter keeps this ArrayList itself, and addFriend later appends to it.
            adapter.setFriends(filtered);
            // Re-checked because a filter that leaves no friends and no search rows must switch to
            // the empty view.
            refreshLoader();
        }
    }

    private void refreshLoader() {
        // The content is shown while the loader row shows or any row exists. The empty view is shown only
        // when the list is truly empty.
        if (loaderAdapter.isShowLoader() || adapter.getCount() != 0) {
            loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
        } else {
            loader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
        }
    }

    private void search(String term) {
        // Chosen before reset, so a search with no results shows the no-results view rather than
        // the invite one.
        setEmptyListView(nothingFoundEmptyListView);
        searchTerm = term;
        // Restarts paging from page 1 with the new term.
        reset();
        Analytics.event("ui_action", "actionbar_press", "nick_search");
    }

    private void load() {
        // Detached while a page is in flight so onScroll cannot start a second request;
        // onLoadedListener attaches it again after a non-empty page.
        listView.setOnScrollListener(null);
        final MembersSearchParams searchParams = getSearchParams();
        // An empty term skips the network and feeds an empty page into onLoadedListener, which
        // ends paging and may show the empty view.
        if (TextUtils.isEmpty(searchParams.nickPart)) {
            onLoadedListener.onSuccess(User.EMPTY_USER_ARRAY);
            setTrackingTitle(TRACK_TITLE);
        } else {
            // Sends the current page and then advances it: the first call after reset asks for
            // page 1, the next for page 2, each up to LIMIT rows. This second getSearchParams call
            // returns the instance cached by the first.
            Members.search(getSearchParams(), page++, LIMIT, onLoadedListener);
            setTrackingTitle("Search user results");
        }
    }

    private void reset() {
        page = 1;
        // The loader row comes back and the content layout is forced, so the list rather than an
        // empty view is visible while page 1 loads.
        loaderAdapter.setShowLoader(true);
        // Drops only the search results; the friend section lives in a separate list and stays.
        adapter.clear();
        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
        load();
    }

    private MembersSearchParams getSearchParams() {
        if (cachedSearchParams == null) {
            cachedSearchParams = new MembersSearchParams();
        }
        // Rebuilt only when the term really changed, so a case-only change keeps the old params.
        // equalsIgnoreCase returns false for a null nickPart, so a blank first instance whose
        // nickPart is null gets replaced.
        if (!searchTerm.equalsIgnoreCase(cachedSearchParams.nickPart)) {
            cachedSearchParams = MembersSearchParams
                    .createInstanceUsingNickPart(searchTerm);
        }
        return cachedSearchParams;
    }

    /**
     * Appends one page of search results. Once the friend list has loaded, users already in
     * originFriends are skipped, so a friend never shows in both sections.
     */
    private RestListener<User[]> onLoadedListener = new SimpleRestListener<User[]>() {
        @Override
        public void onSuccess(User[] response) {
            // Change notifications are paused so a whole page redraws the list once, at
            // notifyDataSetChanged below.
            adapter.setNotifyOnChange(false);
            for (User user : response) {
                // contains relies on FriendModel's equals and hashCode, so the wrapper built here
                // must match the stored friend for the same user.
                if (originFriends == null || !originFriends.contains(new FriendModel(user))) {
                    adapter.add(user);
                }
            }
            adapter.notifyDataSetChanged();
            // An empty page, including the one made up for an empty term, ends paging: the loader
            // row goes away and the empty view may appear.
            if (response.length == 0) {
                loaderAdapter.setShowLoader(false);
                refreshLoader();
            } else {
                // paging resumes once the new page has been added
                listView.setOnScrollListener(onScrollListener);
            }
        }

        @Override
        public boolean isCanceled() {
            // Pages arriving after the view is destroyed are dropped, since adapter, loaderAdapter
            // and listView are null by then.
            return !isViewCreated();
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // empty method. not used
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Loads the next page once the first visible row passes the point two screens before
            // the end. Example: 30 rows with 8 visible gives 30 - 16 = 14, so a request starts
            // when row 15 becomes first visible.
            if (firstVisibleItem > totalItemCount - visibleItemCount * 2) {
                load();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // getItem maps the position across both sections, so friend and search rows are handled
        // alike.
        User user = adapter.getItem(position);
        if (user != null) {
            getWelnotecFragmentManager().pushFragment(
                    ProfileFragment.createInstance(user));
        }
    }

    @Override
    public boolean onClose() {
        // Closing the search empties the server term; reset then loads nothing and clears the
        // search section, leaving the friends.
        searchTerm = "";
        reset();
        // Returning false lets the search view run its default close as well.
        return false;
    }

    /**
     * Positions 0 to friends.size()-1 are friends and the rest are search results kept in the
     * ArrayAdapter's own storage. Example: 3 friends and 5 results give getCount 8, and position 4
     * reads result 1.
     */
    private class MyAdapter extends WelnotecSelectableArrayAdapter<User> implements
            StickyListHeadersAdapter {
        /**
         * Immutable empty list until setFriends installs the filtered list.
         */
        private List<FriendModel> friends = Collections.emptyList();

        public MyAdapter(Context context) {
            super(context, 0);
        }

        private static final int TYPE_FRIEND = 0;
        private static final int TYPE_SEARCH = 1;
        private static final int COUNT_TYPES = 2;

        @Override
        public int getItemViewType(int position) {
            // The view type doubles as the section id, friends first and search rows after;
            // getHeaderId returns the same value.
            return position < friends.size() ? TYPE_FRIEND : TYPE_SEARCH;
        }

        public void setFriends(List<FriendModel> friends) {
            this.friends = friends;
            notifyDataSetChanged();
        }

        @Override
        public User getItem(int position) {
            return getItemViewType(position) == TYPE_FRIEND ? friends.get(
                    position).getUser() : super
                    .getItem(position - friends.size());
        }

        /**
         * Reads the user tagged on the button by getView; a user already winked is ignored, and on
         * success the flag and the button's selected state are updated locally without reloading.
         */
        private View.OnClickListener winkActionListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final User user = (User) v.getTag();
                if (!user.isWinked()) {
                    Profile.wink(user.id, new SimpleRestListener() {
                        @Override
                        public void onSuccess(Object rawResponse) {
                            user.winked = true;
                            v.setSelected(true);
                            Analytics.event(
                                    "user_actions",
                                    "button_press",
                                    "friend_list_wink");
                            Analytics.localyticsEvent(
                                    "friend_list_wink",
                                    new StringMapBuilder().add("status",
                                            "success").build());
                        }

                        @Override
                        public void onError(RestError error) {
                            Analytics.localyticsEvent(
                                    "friend_list_wink",
                                    new StringMapBuilder().add("status",
                                            "error").build());
                        }

                        @Override
                        public boolean isCanceled() {
                            return !isViewCreated();
                        }
                    });
                }
            }
        };

        /**
         * Invite friend listener - add or remove (invite) user from friend
         * list.
         */
        private View.OnClickListener friendInviteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = (User) v.getTag();
                // NO sends a friend request; any other status, PENDING included, unfriends,
                // matching the add or remove icon that getView picks.
                if (user.friendStatus == User.FriendStatus.NO) {
                    addFriend(user);
                } else {
                    removeFriend(user);
                }
            }
        };
        /** message listener - write message to selected user listener */
        private View.OnClickListener writeMessage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeMessage((User) v.getTag());
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserListItemWidget itemView;
            // Listeners and the two action buttons are attached once per new widget; later binds
            // only change tags and icons, which is why every listener reads the user from the
            // view's tag.
            if (convertView == null) {
                itemView = new UserListItemWidget(getContext());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            User user = (User) v.getTag();
                            // In selection mode a tap on an accepted friend toggles it; every
                            // other tap opens the profile.
                            if (adapter.isInMultiSelectMode()
                                    && user.friendStatus == User.FriendStatus.YES) {
                                adapter.toggleSelection(user.id, user);
                            } else {
                                getWelnotecFragmentManager().pushFragment(
                                        ProfileFragment.createInstance(user));
                            }
                        } catch (Exception e) {
                            // An exception thrown by the tap is logged to Crashlytics and the tap
                            // is otherwise ignored.
                            Crashlytics.logException(e);
                        }
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        boolean handled = false;
                        User user = (User) v.getTag();
                        // Only accepted friends can be selected; returning false for anyone else
                        // leaves the long press unconsumed.
                        if (user.friendStatus == User.FriendStatus.YES) {
                            adapter.toggleSelection(user.id, user);
                            handled = true;
                        }
                        return handled;
                    }
                });

                // Wink action
                final ImageButton action = new ImageButton(getContext());
                // With no background the button shows only its icon, which getView sets per row.
                action.setBackgroundResource(0);
                action.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // addAction order fixes the slots: index 0 is the wink or add/remove button and
                // index 1 the message button, as getView reads them back.
                itemView.addAction(action);

                // Message to user action
                final ImageButton messageAction = new ImageButton(getContext());
                messageAction.setBackgroundResource(0);
                messageAction.setScaleType(ImageView.ScaleType.FIT_CENTER);
                messageAction.setImageResource(R.drawable.action_new_message_dark_no_padding);
                // The message button's icon and listener never change, so getView only rebinds its
                // tag.
                messageAction.setOnClickListener(writeMessage);
                itemView.addAction(messageAction);
            } else {
                itemView = (UserListItemWidget) convertView;
            }

            final User user = getItem(position);

            final ImageView selected = (ImageView) itemView
                    .findViewById(R.id.widget_friend_list_item_selected);

            itemView.setUser(user);
            // The tag is the user that the row's click and long-click listeners act on.
            itemView.setTag(user);

            final ImageButton action = (ImageButton) itemView.getAction(0);
            action.setTag(user);
            // Friend rows get the wink button and, in selection mode, a checked or unchecked
            // marker; otherwise the marker is hidden.
            if (getItemViewType(position) == TYPE_FRIEND) {
                action.setImageResource(R.drawable.winked);
                action.setSelected(user.isWinked());
                action.setOnClickListener(winkActionListener);

                if (isInMultiSelectMode()) {
                    if (isSelected(user.id)) {
                        selected.setImageResource(R.drawable.action_item_selected);
                    } else {
                        selected.setImageResource(R.drawable.action_item_unselected);
                    }
                    selected.setVisibility(View.VISIBLE);
                } else {
                    selected.setVisibility(View.GONE);
                }
            } else {
                // Search rows show remove for a pending request and add for any other status.
                action.setImageResource(user.friendStatus == User.FriendStatus.PENDING ? R.drawable.action_remove_friend_dark
                        : R.drawable.action_add_friend_dark);
                action.setOnClickListener(friendInviteListener);

                // Binding any search row turns multi-select mode off.
                disableMultiSelectMode(true);
            }
            final ImageButton messageAction = (ImageButton) itemView
                    .getAction(1);
            messageAction.setTag(user);
            itemView.setDescription(user
                    .getUserFriendlyLocation(getActivity()));
            return itemView;
        }

        private void writeMessage(User user) {
            getWelnotecFragmentManager().pushFragment(
                    PrivateChatFragment.createInstance(user));
        }

        /**
         * On success the user is marked PENDING, added to both friend collections (once the friend
         * list has loaded) so the row moves to the friend section, and the chat thread is moved to
         * FRIENDS.
         */
        private void addFriend(final User user) {
            Groups.friendRequest(user.id, new SimpleRestListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Object rawResponse) {
                    user.friendStatus = User.FriendStatus.PENDING;
                    FriendModel friendModel = new FriendModel(user);
                    if (originFriends != null) {
                        // originFriends keeps the user out of later search pages and future
                        // filters, and friends shows them in the current friend section.
                        originFriends.add(friendModel);
                        friends.add(friendModel);
                    }
                    updateUserCategory(user.id,
                            Messages.MessageListCategory.FRIENDS);
                    notifyDataSetChanged();
                }

                @Override
                public boolean isCanceled() {
                    return !isViewCreated();
                }
            });
        }

        private void removeFriend(final User user) {
            // Mirrors addFriend: status back to NO, removal from both collections by FriendModel
            // equality, and the thread moved to OTHERS.
            Groups.unfriend(user.id, new SimpleRestListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Object rawResponse) {
                    user.friendStatus = User.FriendStatus.NO;
                    FriendModel friendModel = new FriendModel(user);
                    if (originFriends != null) {
                        originFriends.remove(friendModel);
                    }
                    friends.remove(friendModel);
                    updateUserCategory(user.id,
                            Messages.MessageListCategory.OTHERS);
                    notifyDataSetChanged();
                }

                @Override
                public boolean isCanceled() {
                    return !isViewCreated();
                }
            });
        }

        @Override
        public int getCount() {
            // Friend rows plus search rows; no loader row is counted here.
            return super.getCount() + friends.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two types give friend and search rows separate recycle pools, so a recycled view
            // always matches the section it is bound for.
            return COUNT_TYPES;
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup viewGroup) {
            // A recycled header is reused when Utils.as gives back a ListViewGroupHeaderView; a
            // null result means a new one is built.
            ListViewGroupHeaderView headerView = Utils.as(view,
                    ListViewGroupHeaderView.class);
            if (headerView == null) {
                headerView = new ListViewGroupHeaderView(getContext());
            }
            headerView
                    .setText(getHeaderId(position) == TYPE_FRIEND ? R.string.fr_friend_search_friends
                            : R.string.fr_friend_search_founded);
            return headerView;
        }

        @Override
        public long getHeaderId(int position) {
            // Equal ids across a section make the sticky list show one header per section.
            return getItemViewType(position);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.friends);
    }

    // ////////// MULTISELECT ///////////////////
    @Override
    public void onMultiSelectStateChanged(boolean enabled) {
        // Each multi-select change rebuilds the menu, so the selection count in the title stays
        // current.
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
        final MenuInflater menuInflater = getMainActivity().getMenuInflater();
        // The menu is cleared and reinflated on every call, choosing between the selection menu
        // and the search menu.
        menu.clear();
        // adapter is null while no view exists, which falls through to the search menu.
        if (adapter != null && adapter.isInMultiSelectMode()) {
            menuInflater.inflate(R.menu.friend_search_selected, menu);

            // set title
            getMainActivity().getSupportActionBar()
                    .setTitle(
                            getString(
                                    R.string.menu_friend_search_selection_title,
                                    adapter.getSelectedItems().size()));

            // The side menu is turned off while selecting and turned back on in the other branch.
            if (getMainActivity().getSideMenuFragment() != null
                    && getMainActivity().getSideMenuFragment().isEnabled()) {
                getMainActivity().getSideMenuFragment().setEnabled(false);
            }
        } else {
            menuInflater.inflate(R.menu.friend_search, menu);
            final MenuItem item = menu
                    .findItem(R.id.menu_friend_search_input);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setOnQueryTextListener(this);
            // setQuery can call onQueryTextChange on the listener just set, which resets
            // friendsFilterTerm from searchTerm; the field starts collapsed when there is no term.
            searchView.setQuery(searchTerm, false);
            searchView.setIconified(TextUtils.isEmpty(searchTerm));
            searchView.setOnCloseListener(this);
            // The title is restored only when the side menu had been disabled, the state the
            // selection branch leaves behind.
            if (getMainActivity().getSideMenuFragment() != null
                    && !getMainActivity().getSideMenuFragment().isEnabled()) {
                getMainActivity().getSideMenuFragment().setEnabled(true);
                getMainActivity().getSupportActionBar().setTitle(
                        R.string.friends);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home: {
            // While selecting, home ends selection instead of navigating.
            if (adapter.isInMultiSelectMode()) {
                adapter.disableMultiSelectMode(true);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }
        case R.id.menu_friend_remove_friend: {
            // Asks for confirmation before unfriending everything selected.
            removeToggledFriends();
            break;
        }
        case R.id.menu_friend_done: {
            // Done ends selection without unfriending anyone.
            adapter.disableMultiSelectMode(true);
            break;
        }
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean onBackButtonPressed() {
        boolean handled = true;
        // Back ends selection first; only outside selection mode does it reach the base class.
        if (adapter.isInMultiSelectMode()) {
            adapter.disableMultiSelectMode(true);
        } else {
            handled = super.onBackButtonPressed();
        }
        return handled;
    }

    public void removeToggledFriends() {
        final String message;
        // A single selection names the friend in the question; any other count, zero included,
        // uses the plural text.
        if (adapter.getSelectedItems().size() == 1) {
            String deleteUserNick = adapter.getSelectedItems().entrySet()
                    .iterator().next().getValue().nick;
            message = getString(R.string.fr_profile_do_you_want_unfriend,
                    deleteUserNick);
        } else {
            message = getString(R.string.fr_profile_do_you_want_unfriend_multiple);
        }

        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected friend gets its own unfriend request; selection mode is
                        // left only after this loop has read the whole selected map.
                        for (Map.Entry<Long, User> user : adapter.getSelectedItems()
                                .entrySet()) {
                            adapter.removeFriend(user.getValue());
                        }
                        adapter.disableMultiSelectMode(true);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
    
    /**
     * Moves the chat thread with this user to the given category in the current user's message
     * database. The database is then closed and the status service and friend list refreshed.
     */
    public void updateUserCategory(int userId, Messages.MessageListCategory category) {
        // Opened per call for the signed-in user's id and closed straight after the update.
        MessageListDatabase database = MessageListDatabase.getInstance(
                getActivity(), Session.getInstance().getUserId());
        database.updateThreadCategory(userId, category);
        database.close();
        // Both services are refreshed so status and friend data pick up the change.
        getMainActivity().getUserStatusService().refresh();
        getMainActivity().getFriendsService().refresh();
    }
}
