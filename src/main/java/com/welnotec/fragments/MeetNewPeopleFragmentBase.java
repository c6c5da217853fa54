/*
 * Base for grid screens of user previews that page members from the server; subclasses send the
 * request for each page in onListViewLoad and hand the users to addItems. startLoad builds a chain
 * of adapters once the view exists: previews, wrapped in a grid wrapper, wrapped in a loader row.
 * The grid's column count follows the list width. A local ACTION_RELOAD broadcast, listened for
 * from onCreate to onDestroy, clears the grid at once and resets paging. A pull-to-refresh instead
 * keeps the old rows until new ones arrive.
 */
package com.welnotec.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnotec.fragments.components.DelayedLoadFragment;
import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.User;
import com.welnotec.widgets.LoaderListView;
import com.welnotec.widgets.OnSizeChangedListener;
import com.welnotec.widgets.UserPreviewView;
import com.welnotec.widgets.adapters.WelnotecArrayAdapter;
import com.welnotec.widgets.adapters.GridAdapterWrapper;
import com.welnotec.widgets.adapters.LoaderAdapter;

import lt.telnolor.welnotec.R;

public abstract class MeetNewPeopleFragmentBase extends MyListFragment
        implements DelayedLoadFragment, LoaderListView.OnListViewLoadListener {

    /**
     * Broadcast action that reloads every instance between onCreate and onDestroy; it is sent
     * through LocalBroadcastManager.
     */
    public static final String ACTION_RELOAD = "MeetNewPeopleFragment.reload";
    /**
     * Page size that subclasses send with each request.
     */
    protected static final int LIMIT = 50;

    private MeetNewPeopleAdapter adapter;
    private LoaderAdapter loaderAdapter;
    private GridAdapterWrapper gridAdapterWrapper;
    /**
     * Set by startLoad while no adapter is attached, so onViewCreated calls startLoad again for a
     * new view.
     */
    private boolean pendingStartLoad;
    /**
     * Set by a pull-to-refresh so the old rows stay visible until addItems clears them just before
     * adding the next page.
     */
    private boolean clearAfterLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate and unregistered in onDestroy, so reload() can arrive while there
        // is no view; reload() checks for that.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_RELOAD));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnSizeChangedListener(onListViewSizeChangedListener);

        if (pendingStartLoad) {
            startLoad();
        }
    }

    @Override
    protected ListAdapter createAdapter() {
        // No adapter at first; startLoad attaches one once the view exists, and subclasses ignore
        // page requests until then.
        return null;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Ignored before startLoad has built the adapter.
        if (adapter != null && getListView() != null) {
            clearAfterLoad = true;
            getListView().reset();
        }
    }

    @Override
    public void startLoad() {
        ListView listView = getListView();
        // Acts only while the list has no adapter, so repeated calls keep the existing rows.
        if (listView == null || listView.getAdapter() == null) {
            pendingStartLoad = true;

            // Without a view only the flag is set; onViewCreated finishes the work.
            if (isViewCreated()) {
                Resources r = getResources();
                minWidth = r.getDimensionPixelSize(R.dimen.fr_meet_people_cell_size);
                spaceWidth = r.getDimensionPixelOffset(R.dimen.padding_tiny);

                adapter = new MeetNewPeopleAdapter();
                gridAdapterWrapper = new GridAdapterWrapper(adapter);
                gridAdapterWrapper.setSpace(spaceWidth);
                gridAdapterWrapper.setHeight(GridAdapterWrapper.SQUARE);
                loaderAdapter = new LoaderAdapter(gridAdapterWrapper);

                // Wrapping order is preview adapter inside grid wrapper inside loader adapter; the
                // list only sees the outer one.
                setAdapter(loaderAdapter);
            }
        }
    }

    /**
     * Cell and gap sizes in pixels, read in startLoad and used by refreshColumnNum.
     */
    private int minWidth;
    private int spaceWidth;

    protected void refreshColumnNum() {
        ListView listView = getListView();
        if (listView != null && listView.getWidth() != 0) {
            int w = listView.getWidth();

            // Columns are the width less one gap, divided by the cell size and truncated; e.g.
            // 1080 px wide, an 8 px gap and 200 px cells give 1072 / 200 = 5.36, so 5 columns.
            w = (int) (((float) (w - spaceWidth)) / minWidth);
            gridAdapterWrapper.setColumnNum(w);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_meet_new_people_title);
    }

    /**
     * Unlike a pull-to-refresh, the rows are cleared at once and the loader row is shown before
     * the list is reset.
     */
    protected void reload() {
        LoaderListView loaderListView = getListView();

        if (adapter != null && loaderListView != null) {
            adapter.clear();
            loaderAdapter.setShowLoader(true);
            loaderListView.reset();
        }
    }

    /**
     * Called by subclasses with each page; notifyLoadMore is false for an empty page, which hides
     * the loader and tells the list no more pages follow. The refresh indicator is stopped on
     * every page.
     */
    protected void addItems(User[] response, boolean notifyLoadMore) {
        final LoaderListView loaderListView = getListView();

        if (clearAfterLoad) {
            clearAfterLoad = false;
            adapter.clear();
        }

        adapter.addAll(response);
        loaderAdapter.setShowLoader(notifyLoadMore);
        loaderListView.notifyCompletedLoad(notifyLoadMore);

        getPullToRefreshLayout().setRefreshComplete();
    }

    private class MeetNewPeopleAdapter extends WelnotecArrayAdapter<User> {

        private View.OnClickListener onItemClickListener;
        private final Drawable drawable;

        public MeetNewPeopleAdapter() {
            super(MeetNewPeopleFragmentBase.this.getActivity(), 0);

            onItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnMeetNewPeopleItemClick onMeetNewPeopleFragmentClickListener = Utils.as(MeetNewPeopleFragmentBase.this.getTargetFragment(), OnMeetNewPeopleItemClick.class);

                    // The tag holds the adapter position set in getView, not a User.
                    int position = (Integer) v.getTag();

                    // A target fragment that implements OnMeetNewPeopleItemClick can take the
                    // click by returning true; otherwise, or when there is none, the profile pager
                    // opens with all loaded users at this position.
                    if (onMeetNewPeopleFragmentClickListener == null || !onMeetNewPeopleFragmentClickListener.onMeetNewPeopleItemClick(getItem(position))) {
                        getWelnotecFragmentManager()
                                .pushFragment(BundleProfileFragment.createInstance(getAllItems(), (Integer) v.getTag()));
                    }
                }
            };

            drawable = getResources().getDrawable(R.drawable.camera_icon);
            // Scales the camera icon's bounds to the height of the tiny text size.
            Utils.resizeDrawableBoundsHeight(drawable, getResources().getDimensionPixelSize(R.dimen.text_size_tiny));
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                UserPreviewView userPreviewView = new UserPreviewView(getContext());
                userPreviewView.setOnClickListener(onItemClickListener);
                convertView = userPreviewView;
            }

            User user = getItem(position);
            ((UserPreviewView) convertView).setUser(user);
            // Set again on each bind because recycled views keep the position of their previous
            // row.
            convertView.setTag(position);

            return convertView;
        }
    }

    private OnSizeChangedListener onListViewSizeChangedListener = new OnSizeChangedListener() {
        @Override
        public void onSizeChanged(View view, int w, int h, int oldW, int oldH) {
            // The column count is recomputed only for a non-zero width.
            if (w > 0) {
                refreshColumnNum();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reload action is handled.
            if (ACTION_RELOAD.equals(action)) {
                reload();
            }
        }
    };

    /**
     * Lets a target fragment handle a tapped user; returning true stops the default profile
     * screen.
     */
    public interface OnMeetNewPeopleItemClick {
        boolean onMeetNewPeopleItemClick(User item);
    }
}
