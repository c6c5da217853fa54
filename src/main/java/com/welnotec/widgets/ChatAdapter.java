package com.welnotec.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ChatAdapter<T> extends ArrayAdapter<T> {

    public static interface OnPopulateObserver {
        void prePopulate();

        void postPopulate(boolean append);
    }

    private List<OnPopulateObserver> observers;

    public ChatAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        observers = new ArrayList<>();
    }

    protected abstract void loadOlderDataMore();

    protected abstract void processBeforeNotify();

    protected abstract void attachedToChatView();

    protected abstract void detachedFromChatView();

    protected abstract boolean isFinished();

    @Override
    public void addAll(Collection<? extends T> items) {
        throw new RuntimeException("You can't direct add items");
    }

    @Override
    public void add(T object) {
        throw new RuntimeException("You can't direct add items");
    }

    @Override
    public void addAll(T... items) {
        throw new RuntimeException("You can't direct add items");
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void addObserver(OnPopulateObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(OnPopulateObserver observer) {
        observers.remove(observer);
    }

    private void populate(Collection<T> items, boolean append) {
        setNotifyOnChange(false);
        callPrePopulate();
        for (T item : items) {
            if (getPosition(item) < 0) {
                if (append) {
                    super.add(item);
                } else {
                    super.insert(item, 0);
                }
            }
        }
        processBeforeNotify();
        notifyDataSetChanged();
        callPostPopulate(append);
    }

    protected void append(Collection<T> items) {
        populate(items, true);
    }

    protected void prepend(Collection<T> items) {
        populate(items, false);
    }

    private void callPrePopulate() {
        for (OnPopulateObserver observer : observers) {
            observer.prePopulate();
        }
    }

    private void callPostPopulate(boolean append) {
        for (OnPopulateObserver observer : observers) {
            observer.postPopulate(append);
        }
    }
}
