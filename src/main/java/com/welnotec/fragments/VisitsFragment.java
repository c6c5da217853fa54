/*
 * Fetches up to LIMIT profile visits and shows them grouped by age: today, this week, the last 30
 * days and older. The list is one MergeAdapter built for each response. Its first row is the
 * parent StatsFragment's ad view, followed by a header and a three-column grid for each age bucket
 * that has entries. Bucket boundaries are measured from a timestamp fixed when the instance was
 * created. Tapping a user pushes that user's profile. An empty result shows an empty-list view
 * whose two buttons open the match game or the meeting page. Pull-to-refresh repeats the request
 * and rebuilds the adapter.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.User;
import com.welnotec.models.VisitModel;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.EmptyListView;
import com.welnotec.widgets.ListHeaderView;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.UserPreviewView;
import com.welnotec.widgets.adapters.GridAdapterWrapper;

import lt.telnolor.welnotec.R;

public class VisitsFragment extends MyListFragment implements EmptyListView.OnEmptyListButtonClickListener {

    public static VisitsFragment createInstance() {
        return new VisitsFragment();
    }


    @Override
    protected ListAdapter createAdapter() {
        // No adapter exists up front; addItems sets one on the ListView after each response.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEnableEmptyMessage(false);
        EmptyListView emptyView = new EmptyListView(getActivity());
        emptyView.setText(R.string.fr_visits_empty_list);
        emptyView.setButton1Text(R.string.widget_empty_list_match_game);
        emptyView.setButton2Text(R.string.widget_empty_list_meet_new_people);
        emptyView.setOnEmptyListButtonClickListener(this);
        setEmptyView(emptyView);
        // The progress layout shows until addItems switches to the content or empty layout.
        getLoaderView().setLayout(LoaderLayout.LAYOUT_PROGRESS);
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        curVisitsAdapter = null;
    }

    private void add(VisitModel model) {
        // The age is compared against the spans in TIMES.
        int timeFromNow = curTimeStamp - model.added;

        // A new bucket starts for the first item, or when an item is older than the current
        // bucket's bound. Otherwise the item is added to the current bucket, even if it is newer
        // than that bucket's range.
        if (curTime == -1 || timeFromNow > TIMES[curTime]) {
            generateVisitsAdapter(timeFromNow);
        }
        curVisitsAdapter.add(model.getUser());
    }

    private void generateVisitsAdapter(int timeFromNow) {
        while (curTime == -1 || curTime < TIMES.length && TIMES[curTime] < timeFromNow) curTime++;
        ListHeaderView headerView = new ListHeaderView(getActivity());
        headerView.setText(getTitleHeaderTextRes());
        adapter.addView(headerView);
        curVisitsAdapter = new VisitsAdapter(getActivity());
        GridAdapterWrapper wrapper = new GridAdapterWrapper(curVisitsAdapter);
        wrapper.setColumnNum(3);
        wrapper.setSpace(getResources().getDimensionPixelOffset(R.dimen.padding_tiny));
        adapter.addAdapter(wrapper);
    }

    /**
     * Maps the bucket index 0 to 3 to its header text. It is called only after the loop has set
     * curTime into that range.
     */
    private int getTitleHeaderTextRes() {
        switch (curTime) {
            case 0:
                return R.string.fr_visits_header_today;
            case 1:
                return R.string.fr_visits_header_this_week;
            case 2:
                return R.string.fr_visits_header_this_month;
            case 3:
                return R.string.fr_visits_header_older;
        }
        throw new IllegalArgumentException("no string for curTime: " + curTime);
    }

    private VisitsAdapter curVisitsAdapter;
    private int curTimeStamp;
    /**
     * A value of -1 means no bucket has been opened yet. addItems resets it to -1 for each
     * response.
     */
    private int curTime;
    private MergeAdapter adapter;
    //Today, This week, this month, otherwise
    private static final int[] TIMES = {
            24 * 60 * 60, // today
            7 * 24 * 60 * 60, // this week
            30 * 24 * 60 * 60,// this month younger than 30days
            Integer.MAX_VALUE
    };

    {
        // Runs once per instance, so on refresh, ages are measured from creation time, not from
        // the time of the refresh.
        curTimeStamp = Utils.getTimestamp();
    }

    private static final int LIMIT = 1000;

    private void addItems(VisitModel[] models) {
        curTime = -1;
        adapter = new MergeAdapter();
        // The parent must be a StatsFragment whose view already exists, so that getmAdView returns
        // the built ad view as the first row.
        adapter.addView(((StatsFragment)getParentFragment()).getmAdView());
        for (VisitModel model : models) {
            add(model);
        }
        ListView listView = getListView();
        listView.setAdapter(adapter);
        // Items are added only through add, so an empty array means no bucket was created and the
        // empty-view layout is shown.
        if (models.length == 0) {
            getLoaderView().setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
        } else {
            getLoaderView().setLayout(LoaderLayout.LAYOUT_CONTENT);
        }
        getPullToRefreshLayout().setRefreshComplete();
    }

    private void load() {
        // The isCanceled check drops the response once this fragment's view is gone. A null
        // response is ignored, which leaves the current layout as it is.
        Profile.getVisits(1, LIMIT, new SimpleRestListener<VisitModel[]>() {
            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }

            @Override
            public void onSuccess(VisitModel[] response) {
                if (response != null) addItems(response);
            }
        });
    }

    @Override
    public void onRefreshStarted(View view) {
        load();
    }


    @Override
    public void onButton1Click(View emptyView) {
        getMainActivity().openMatchGamePage(0);
    }

    @Override
    public void onButton2Click(View emptyView) {
        getMainActivity().openMeetingPage(0);
    }

    @Override
    public String getTrackingTitle() {
        return "Profile visits";
    }




    /**
     * One adapter is created for each age bucket and wrapped in a three-column grid. Recycled rows
     * keep the listener they were given at creation, and each row's tag is set to its current user
     * so the click opens the right profile.
     */
    class VisitsAdapter extends ArrayAdapter<User> {

        public VisitsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new UserPreviewView(getContext());
                convertView.setOnClickListener(onItemClickListener);
            }
            User user = getItem(position);
            ((UserPreviewView) convertView).setUser(user);
            convertView.setTag(user);
            return convertView;
        }

        private View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance((User) v.getTag()));
            }
        };
    }
}
