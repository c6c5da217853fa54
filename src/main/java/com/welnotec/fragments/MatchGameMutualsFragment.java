/*
 * Shows the current user's match game mutuals as a paged list, with a wink button and a message
 * button on each row and an empty view whose button opens the match game. createAdapter only
 * builds the row adapter and its loader wrapper. Nothing is attached to the list until startLoad,
 * which waits for onViewCreated if the view is not there yet. Pages of up to LIMIT items are asked
 * for in onListViewLoad and answered in restListener, which replaces the rows on page 1 and
 * appends later pages. onDestroy drops the adapter, which cancels any answer still on its way.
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

public class MatchGameMutualsFragment extends MyListFragment implements DelayedLoadFragment, EmptyListView.OnEmptyListButtonClickListener, LoaderListView.OnListViewLoadListener, OnRefreshListener {

    /**
     * Page size for every request; paging ends only when a page comes back empty, not when it is
     * shorter than this.
     */
    private static final int LIMIT = 50;

    private MyAdapter adapter;
    private LoaderAdapter loaderAdapter;

    /**
     * Set by silentRefresh and cleared by the next non-null page; nothing else here reads it.
     */
    private boolean silentRefresh;
    /**
     * Set when startLoad runs before the list view or the loader adapter exists; onViewCreated
     * then repeats startLoad.
     */
    private boolean pendingLoad;
    /**
     * Records whether the request in flight is for page 1, so restListener knows to clear the rows
     * before adding the answer.
     */
    private boolean firstPage;

    public static MatchGameMutualsFragment createInstance() {
        return new MatchGameMutualsFragment();
    }

    @Override
    protected ListAdapter createAdapter() {
        // Returning null leaves the list without an adapter, so onListViewLoad ignores calls until
        // startLoad attaches loaderAdapter.
        adapter = new MyAdapter(getActivity());
        loaderAdapter = new LoaderAdapter(adapter);
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view offers one button leading to the match game; the second button is hidden,
        // so onButton2Click has nothing to do.
        EmptyListView emptyListView = new EmptyListView(getActivity());
        emptyListView.setText(R.string.fr_match_game_mutuals_empty_list);
        emptyListView.setButton1Text(R.string.widget_empty_list_play_match_game);
        emptyListView.setButton2Visible(false);
        emptyListView.setOnEmptyListButtonClickListener(this);
        setEmptyView(emptyListView);
        getListView().setDividerHeight(0);

        // Runs a load that was asked for before the view existed; the flag is cleared first so it
        // runs once.
        if (pendingLoad) {
            pendingLoad = false;
            startLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the adapter gone, restListener.isCanceled returns true and late answers are dropped
        // instead of reaching a destroyed list.
        adapter = null;
    }

    @Override
    public void onListViewLoad(int page, final LoaderListView loaderListView) {
        // Sent only once startLoad has attached the adapter, which asks for page 1 again: an answer
        // to the list's first call could come after page 2 was asked for and be added twice.
        if (getAdapter() == null) return;
        firstPage = page == 1;
        Entertainment.getMatchGameMutuals(page, LIMIT, restListener);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Resets the list view's paging; restListener stops the refresh indicator when the next
        // non-null page arrives.
        getListView().reset();
    }

    @Override
    public void startLoad() {
        if (getListView() == null || loaderAdapter == null) {
            pendingLoad = true;
        } else {
            // Later calls with the adapter already attached do nothing, so the rows are not
            // reloaded.
            if (getAdapter() == null) {
                setAdapter(loaderAdapter);
            }
        }
    }

    @Override
    public void onButton1Click(View view) {
        // Opens the match game page at index 0 from the empty view's button.
        getMainActivity().openMatchGamePage(0);
    }

    @Override
    public void onButton2Click(View view) {

    }

    /**
     * Resets the list like a pull-to-refresh but without the indicator; getListView must not be
     * null, so this needs the view to exist.
     */
    public void silentRefresh() {
        silentRefresh = true;
        getListView().reset();
    }

    /**
     * Rows for MatchGameItem entries; each row widget and its two action buttons carry the row's
     * User as their tag, which the three shared click listeners read back.
     */
    private class MyAdapter extends WelnotecArrayAdapter<MatchGameItem> {

        private View.OnClickListener writeMessageAction;
        private View.OnClickListener profileViewAction;
        private View.OnClickListener winkActionAction;

        public MyAdapter(Context context) {
            super(context, 0);

            profileViewAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance((User) v.getTag()));
                }
            };

            writeMessageAction = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWelnotecFragmentManager().pushFragment(PrivateChatFragment.createInstance((User) v.getTag()));
                }
            };

            winkActionAction = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final User user = (User) v.getTag();

                    // Only a user not yet winked is sent a wink; on success both the model and the
                    // button are marked, so the next getView keeps the selected state.
                    if (!user.isWinked()) {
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
                                // The wink answer is ignored once the fragment's view is gone,
                                // since v may no longer be on screen.
                                return !isViewCreated();
                            }
                        });
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserListItemWidget w;

            // New widgets get their listeners and both buttons once; recycled widgets are reused
            // and only rebound below.
            if (convertView == null) {
                w = new UserListItemWidget(getContext());
                w.setOnClickListener(profileViewAction);

                ImageButton action;
                action = new ImageButton(getContext());
                action.setBackgroundResource(0);
                action.setScaleType(ImageView.ScaleType.FIT_CENTER);
                action.setImageResource(R.drawable.winked);
                action.setOnClickListener(winkActionAction);
                // Order matters: the wink button is added first and the message button second,
                // which getAction(0) and getAction(1) rely on.
                w.addAction(action);

                action = new ImageButton(getContext());
                action.setBackgroundResource(0);
                action.setScaleType(ImageView.ScaleType.FIT_CENTER);
                action.setImageResource(R.drawable.action_new_message_dark_no_padding);
                action.setOnClickListener(writeMessageAction);
                w.addAction(action);

            } else {
                w = (UserListItemWidget) convertView;
            }

            MatchGameItem item = getItem(position);
            w.setUser(item.user);
            // Tags are set again on every bind, because a recycled widget still carries the
            // previous row's User.
            w.setTag(item.user);

            ImageButton action;
            action = (ImageButton) w.getAction(0);
            action.setTag(item.user);
            // Selected state shows a wink already sent, e.g. true for a user whose isWinked()
            // returns true.
            action.setSelected(item.user.isWinked());

            action = (ImageButton) w.getAction(1);
            action.setTag(item.user);

            w.setDescription(item.answer);

            return w;
        }
    }

    private RestListener<MatchGameItem[]> restListener = new SimpleRestListener<MatchGameItem[]>() {
        @Override
        public void onSuccess(MatchGameItem[] response) {
            // A null response changes nothing, so the refresh indicator and the loader row stay as
            // they are.
            if (response != null) {
                if (getPullToRefreshLayout().isRefreshing()) {
                    getPullToRefreshLayout().setRefreshComplete();
                }

                if (silentRefresh) {
                    silentRefresh = false;
                }

                // An empty page means no more pages. E.g. page 1 returns 50 items: rows are
                // cleared, 50 are added and the loader stays; page 2 returns 0: nothing is added,
                // and both the list and the loader are told loading is over.
                final boolean completed = response.length == 0;
                if (completed) {
                    adapter.addAll(response);
                } else {
                    // Only page 1 (a first load or a refresh) replaces the rows; later pages append.
                    if (firstPage) adapter.clear();
                    adapter.addAll(response);
                }

                // Tells the list whether more pages may follow, and shows the loader row only
                // while they may.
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
            // True after onDestroy, so answers for a destroyed fragment are dropped.
            return adapter == null;
        }
    };
}
