package com.welnotec.widgets.adapters;

import android.content.Context;

import java.util.HashMap;

/**
 * Array adapter with a multi-select mode. Selected items are kept by id (for example a user id or
 * a thread id). Selecting the first item starts the mode and unselecting the last one ends it.
 */
public class WelnotecSelectableArrayAdapter<T> extends WelnotecArrayAdapter<T> {

    public interface MultiSelectListener {
        void onMultiSelectStateChanged(boolean enabled);

        void onItemAdded(long id);

        void onItemRemoved(long id);
    }

    protected HashMap<Long, T> mSelectedItems = new HashMap<Long, T>();
    private boolean multiSelectMode;
    private MultiSelectListener multiSelectListener;

    public WelnotecSelectableArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
        this.multiSelectListener = multiSelectListener;
    }

    public boolean isInMultiSelectMode() {
        return multiSelectMode;
    }

    public boolean isSelected(long id) {
        return mSelectedItems.containsKey(id);
    }

    public boolean isSelectedAll() {
        return mSelectedItems.size() == getCount();
    }

    public HashMap<Long, T> getSelectedItems() {
        return mSelectedItems;
    }

    public void toggleSelection(long id, T object) {
        if (isSelected(id)) {
            setUnselected(id);
        } else {
            setSelected(id, object);
        }
    }

    public void setSelected(long id, T object) {
        mSelectedItems.put(id, object);
        if (!multiSelectMode) {
            multiSelectMode = true;
            if (multiSelectListener != null) {
                multiSelectListener.onMultiSelectStateChanged(true);
            }
        }
        if (multiSelectListener != null) {
            multiSelectListener.onItemAdded(id);
        }
        notifyDataSetChanged();
    }

    public void setUnselected(long id) {
        mSelectedItems.remove(id);
        if (multiSelectListener != null) {
            multiSelectListener.onItemRemoved(id);
        }
        if (mSelectedItems.isEmpty()) {
            disableMultiSelectMode(true);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the selection and leaves multi-select mode; does nothing outside of it. With notify
     * the rows are redrawn.
     */
    public void disableMultiSelectMode(boolean notify) {
        if (multiSelectMode) {
            multiSelectMode = false;
            mSelectedItems.clear();
            if (multiSelectListener != null) {
                multiSelectListener.onMultiSelectStateChanged(false);
            }
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }
}
