/*
 * A ListView that requests data page by page as the user scrolls. loadMore passes the current page
 * number to the load listener, advances the counter and disarms scroll tracking.
 * notifyCompletedLoad(true) re-arms it, so only one page is requested at a time. setAdapter and
 * reset restart from page 1. The list registers itself as its own scroll listener and forwards
 * events to any external one. Bottom spacing is a footer view on API 10 and below, and padding on
 * newer versions.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LoaderListView extends ListView implements AbsListView.OnScrollListener{
    private static final String TAG = "LoaderListView";

    public interface OnListViewLoadListener {
        void onListViewLoad(int page, LoaderListView listView);
    }

    /**
     * This is the next page number to request. Only setAdapter and reset put it back to 1.
     */
    private int page = 1;
    /**
     * While false, scrolling requests nothing. It is armed by setOnListViewLoadListener and by
     * notifyCompletedLoad(true), and cleared by every loadMore.
     */
    private boolean trackScrollForLoading;
    /**
     * The no-op default lets loadMore run before any listener is set.
     */
    private OnListViewLoadListener onListViewLoadListener = new OnListViewLoadListener() {
        @Override
        public void onListViewLoad(int page, LoaderListView listView) {}
    };

    //ONLY USED FOR < API 11 VERSIONS
    private View bottomSpace;
    /**
     * This holds the caller's listener, because the list itself is the listener registered with
     * the superclass.
     */
    private AbsListView.OnScrollListener onScrollListener;
    private OnSizeChangedListener onSizeChangedListener;

    public LoaderListView(Context context) {
        super(context);
        init();
    }

    public LoaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // On API 10 and below the bottom space is an empty footer view, added here because those
        // versions need footers added before setAdapter. Newer versions use bottom padding, and
        // turning off clipToPadding lets the content scroll into that padding.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            bottomSpace = new View(getContext());
            // The footer carries no data and cannot be selected.
            addFooterView(bottomSpace, null, false);
        } else {
            setClipToPadding(false);
        }

        setFooterDividersEnabled(false);
        // This calls super because the overridden setOnScrollListener only stores the listener.
        super.setOnScrollListener(this);
    }

    /**
     * Method is used instead of padding because of API < 11
     * @param bottomSpace height of the space below the list content
     */
    public void setBottomSpace(int bottomSpace) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setPadding(0, 0, 0, bottomSpace);
        } else {
            // Here the footer's height becomes the requested space.
            this.bottomSpace.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, bottomSpace));
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        Log.d(TAG, "set adapter");
        // A new adapter restarts paging and requests page 1 immediately, which also disarms scroll
        // tracking until notifyCompletedLoad(true).
        page = 1;
        loadMore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the first visible item is within two screens of the end. With 50 items and 10
        // visible, that means firstVisibleItem above 30. If all 5 of 5 items are visible, 0 > -5
        // holds, so a page is requested at once.
        if(trackScrollForLoading && firstVisibleItem > totalItemCount - visibleItemCount * 2) {
            Log.d(TAG, "Load more");
            loadMore();
        }

        if(onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void reset() {
        page = 1;
        loadMore();
    }

    private void loadMore() {
        trackScrollForLoading = false;
        // The post-increment hands the listener the current page before advancing. After reset the
        // listener gets 1 and page becomes 2.
        onListViewLoadListener.onListViewLoad(page++, this);
    }

    /**
     * Should be called at the end of loading data or error response
     * @param hasMore signals that there is more data to be loaded
     */
    public void notifyCompletedLoad(boolean hasMore) {
        // false leaves tracking off, so no further page is requested until reset, setAdapter or a
        // new load listener.
        if(hasMore) {
            trackScrollForLoading = true;
        }
    }

    public void setOnListViewLoadListener(OnListViewLoadListener onListViewLoadListener) {
        this.onListViewLoadListener = onListViewLoadListener;
        trackScrollForLoading = true;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        // The superclass is deliberately not called, so this list stays the registered scroll
        // listener and forwards to the stored one.
        this.onScrollListener = onScrollListener;
    }
}
