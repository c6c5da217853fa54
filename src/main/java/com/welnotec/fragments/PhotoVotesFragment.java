/*
 * Shows a paged list of photo votes in a two-column grid. The list view asks for each page through
 * onListViewLoad, which requests up to LIMIT votes. A single shared listener appends the results
 * and tells the list whether more pages exist. Pull-to-refresh clears the list when the next
 * response arrives. Tapping a vote opens the voter's profile, and the empty view's two buttons
 * open the match game or the meeting page.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import butterknife.ButterKnife;

import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.models.PhotoVote;
import com.welnotec.models.User;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.EmptyListView;
import com.welnotec.widgets.EmptyListView.OnEmptyListButtonClickListener;
import com.welnotec.widgets.LoaderListView;
import com.welnotec.widgets.PhotoVotesItemView;
import com.welnotec.widgets.adapters.GridAdapterWrapper;
import com.welnotec.widgets.adapters.LoaderAdapter;

import lt.telnolor.welnotec.R;

public class PhotoVotesFragment extends MyListFragment implements OnEmptyListButtonClickListener {
    /**
     * Maximum number of votes requested per page.
     */
    private static final int LIMIT = 100;
    private PhotoVoteAdapter photoVoteAdapter;
    private LoaderAdapter loaderAdapter;
    private RestListener<PhotoVote[]> onLoadedListener = new SimpleRestListener<PhotoVote[]>() {
        @Override
        public void onSuccess(PhotoVote[] result) {
            // A null result is ignored, so the loader row and refresh indicator are left as they
            // were.
            if (result != null) {
                photoVoteAdapter.setNotifyOnChange(false);
                // During a refresh the old items are dropped so the reloaded page replaces them
                // instead of being appended.
                if (getPullToRefreshLayout().isRefreshing())
                    photoVoteAdapter.clear();
                for (PhotoVote vote : result)
                    photoVoteAdapter.add(vote);
                photoVoteAdapter.notifyDataSetChanged();
                // Any non-empty page counts as "more", even a short one, so paging ends only after
                // a request returns zero items.
                boolean hasMore = result.length > 0;
                loaderAdapter.setShowLoader(hasMore);
                getListView().notifyCompletedLoad(hasMore);
                getPullToRefreshLayout().setRefreshComplete();
            }
        }

        @Override
        public boolean isCanceled() {
            // Reports the listener as canceled once onDestroyView has nulled the adapter.
            return photoVoteAdapter == null;
        };
    };

    public static PhotoVotesFragment createInstance() {
        return new PhotoVotesFragment();
    }

    @Override
    protected ListAdapter createAdapter() {
        // Adapters are chained as vote adapter → grid wrapper (2 columns, tiny spacing,
        // wrap-content rows) → loader adapter. The list sees only the outermost one, while
        // onSuccess updates the innermost one and the loader flag.
        photoVoteAdapter = new PhotoVoteAdapter(getActivity());
        GridAdapterWrapper wrapper = new GridAdapterWrapper(photoVoteAdapter);
        wrapper.setColumnNum(2);
        wrapper.setSpace(getResources().getDimensionPixelOffset(R.dimen.padding_tiny));
        wrapper.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loaderAdapter = new LoaderAdapter(wrapper);
        return loaderAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EmptyListView emptyListView = new EmptyListView(getActivity());
        emptyListView.setText(R.string.fr_photo_votes_no_items);
        emptyListView.setButton1Text(R.string.widget_empty_list_match_game);
        emptyListView.setButton2Text(R.string.widget_empty_list_meet_new_people);
        emptyListView.setOnEmptyListButtonClickListener(this);
        setEmptyView(emptyListView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // These are nulled so isCanceled reports true for responses that arrive after the view is
        // gone.
        photoVoteAdapter = null;
        loaderAdapter = null;
    }

    @Override
    public void onListViewLoad(int page, LoaderListView listView) {
        Profile.getPhotoVotes(page, LIMIT, onLoadedListener);
    }

    @Override
    public void onRefreshStarted(View view) {
        super.onRefreshStarted(view);
        // The list's paging state is reset after the base refresh handling, and onSuccess clears
        // the items while the refresh is in progress.
        getListView().reset();
    }

    private class PhotoVoteAdapter extends ArrayAdapter<PhotoVote> implements OnClickListener {

        public PhotoVoteAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null)
                view = new PhotoVotesItemView(getContext());
            else
                view = convertView;
            PhotoVote item = getItem(position);
            User user = item.getUser();
            ((PhotoVotesItemView) view).setUser(user);
            ((PhotoVotesItemView) view).setVote(item.value);
            ((PhotoVotesItemView) view).setPictureProvider(item.getPictureProvider());
            // The voter is stored on the row for onClick.
            view.setTag(user);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            User user = (User) v.getTag();
            getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance(user));
        }
    }

    @Override
    public void onButton1Click(View view) {
        getMainActivity().openMatchGamePage(0);
    }

    @Override
    public void onButton2Click(View view) {
        getMainActivity().openMeetingPage(0);
    }

    @Override
    public String getTrackingTitle() {
        return "Photo votes";
    }
}
