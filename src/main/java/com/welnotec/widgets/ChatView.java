/*
 * A chat list that keeps the newest message in view and loads older history when the user nears
 * the top. A header row holds a loader, shown while the adapter reports unfinished. The adapter
 * calls prePopulate before each data change, which records the scroll position and picks a
 * strategy. It then calls postPopulate: the first load jumps to the end, new messages scroll to
 * the end, and older messages added above keep the visible item fixed. The scroll listener is
 * attached only after the first load and removed once it asks for more. Each approach to the top
 * therefore requests one batch.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import lt.telnolor.welnotec.R;

public class ChatView extends ListView implements AbsListView.OnScrollListener, ChatAdapter.OnPopulateObserver{
    private View loader;
    /**
     * Starts true so the refresh in init actually hides the loader when there is no adapter.
     */
    private boolean loaderIsShowing = true;

    private boolean lastVisible = false;
    private boolean scrolledToBottom = false;

    private int firstVisible;
    private int wasBefore;
    private int pixelOffsetTop;
    private int scrollType;
    private ChatAdapter adapter;
    private boolean forceSmoothScroll = true;

    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LinearLayout h = new LinearLayout(getContext());
        loader =  View.inflate(getContext(), R.layout.base_listview_loader, null);
        h.addView(loader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The header takes list position 0, so list position adapter.getCount() is the last
        // message.
        addHeaderView(h, null, false);
        refresh();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Noted before measuring so onSizeChanged knows whether the bottom was in view before the
        // resize.
        lastVisible = getLastVisiblePosition() == getCount() - 1;
        // When set, the view takes the spec sizes as they are, and onLayout skips laying out the
        // rows.
        if (preventChildMeasure) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!preventChildMeasure) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (lastVisible) {
            // From KitKat the list jumps to the last row; older versions scroll smoothly to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setSelection(getCount() - 1);
            } else {
                smoothScrollToPosition(getCount() - 1);
            }
        }
    }

    private void refresh() {
        setLoaderShow(adapter != null && !adapter.isFinished());
    }

    private void setLoaderShow(boolean show) {
        // The visibility is only touched when the state actually changes.
        if (loaderIsShowing != show) {
            loaderIsShowing = show;
            if (show) {
                loader.setVisibility(View.VISIBLE);
            } else {
                loader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        // Accepts only a ChatAdapter or null. The old adapter is unregistered first so it stops
        // calling this view's populate hooks.
        if (listAdapter instanceof ChatAdapter || listAdapter == null) {
            if (adapter != null) {
                adapter.removeObserver(this);
                adapter.detachedFromChatView();
            }

            adapter = (ChatAdapter) listAdapter;
            super.setAdapter(listAdapter);

            if (listAdapter != null) {
                adapter.addObserver(this);
                adapter.attachedToChatView();
            }
            refresh();

            tryAddScrollListener();
        } else {
            throw new RuntimeException("Adapter must be implemented from ChatAdapter");
        }
    }


    private void tryAddScrollListener() {
        // Needs three things: an adapter, more history to load, and a finished first load
        // (scrolledToBottom).
        if (adapter != null && !adapter.isFinished() && scrolledToBottom) {
            setOnScrollListener(this);
        }
    }

    @Override
    public void prePopulate() {
        // Records the position before the data changes so postPopulate can restore it.
        firstVisible = getFirstVisiblePosition();
        wasBefore = adapter.getCount();
        View temp = getChildAt(0);
        pixelOffsetTop = temp == null ? 0 : temp.getTop();
        if(adapter.getCount() == 0){
            scrollType = 0;
        } else {
            // Because of the header, a last visible position equal to the adapter count means the
            // last message is on screen. The list is treated as away from the bottom only when it
            // is not there and no smooth scroll is forced.
            if(getLastVisiblePosition() != adapter.getCount() && !forceSmoothScroll){
                scrollType = 2;
            } else {
                scrollType = 1;
            }
        }
    }

    @Override
    public void postPopulate(boolean toEnd) {
        refresh();
        int count = adapter.getCount();
        switch (scrollType){
            case 0: // firsttime load
                setSelection(adapter.getCount());
                scrolledToBottom = true;
                break;
            case 1: // if at bottom
                if(toEnd){
                    // More than five rows from the end jumps straight there; closer than that
                    // scrolls smoothly. For example, count 40 with last visible 30 jumps, since 35
                    // < 40.
                    if(getLastVisiblePosition() + 5 < count){
                        setSelection(count);
                    } else {
                        forceSmoothScroll = true;
                        smoothScrollToPosition(count);
                    }
                }
                // falls through
            case 2: // if scrolled away from bottom
                // Also reached from case 1. When rows were added at the top, the old first item
                // keeps its pixel offset, shifted by the number of rows added. For example, first
                // visible 3, 20 rows before and 35 now gives position 18.
                if(!toEnd){
                    setSelectionFromTop(firstVisible + (count - wasBefore), pixelOffsetTop);
                }
                break;
        }

        refresh();

        // Attaching the listener is deferred through the view's message queue until after this
        // call and the position changes above.
        post(new Runnable() {
            @Override
            public void run() {
                tryAddScrollListener();
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            // After any scroll settles, later populates away from the bottom keep the position
            // rather than scrolling to the end.
            forceSmoothScroll = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int first, int count, int total) {
        // A first visible position smaller than the number of visible rows means the top is within
        // one screen. One load is requested, and the listener is removed until the next
        // postPopulate adds it back.
        if (adapter == null) {
            setOnScrollListener(null);
        } else if(first < count){
            adapter.loadOlderDataMore();
            setOnScrollListener(null);
        }
    }

    /**
     * Read by onMeasure and onLayout to skip measuring and laying out the rows.
     */
    private boolean preventChildMeasure;

    public boolean isPreventChildMeasure() {
        return preventChildMeasure;
    }

    public void setPreventChildMeasure(boolean preventChildMeasure) {
        this.preventChildMeasure = preventChildMeasure;
    }
}
