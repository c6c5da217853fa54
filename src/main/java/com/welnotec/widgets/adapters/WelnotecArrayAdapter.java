/*
 * Extends ArrayAdapter with a copy of all items, an equals-based index lookup, and addAll
 * overloads that also work where ArrayAdapter.addAll is not available.
 */
package com.welnotec.widgets.adapters;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WelnotecArrayAdapter<T> extends ArrayAdapter<T> {
    public WelnotecArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public WelnotecArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public WelnotecArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public WelnotecArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public WelnotecArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public WelnotecArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ArrayList<T> getAllItems() {
        // Builds a new list sized to the current count, so later edits to it do not touch the
        // adapter.
        ArrayList<T> result = new ArrayList<T>(getCount());
        for (int i = 0; i < getCount(); i++) {
            result.add(getItem(i));
        }
        return result;
    }

    @Override
    public void addAll(T... items) {
        // ArrayAdapter.addAll exists only above GINGERBREAD_MR1; older systems add items one by
        // one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.addAll(items);
        } else {
            // Notifications are suppressed during the loop so observers hear one change instead of
            // one per item. ArrayAdapter.notifyDataSetChanged also sets notify-on-change back to
            // true.
            setNotifyOnChange(false);
            for (T item : items) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(Collection<? extends T> items) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            super.addAll(items);
        } else {
            setNotifyOnChange(false);
            for (T item : items) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }

    public int indexOf(T object) {
        for (int i = 0; i < getCount(); i++) {
            // Calls equals on the stored item, so a null element reached before a match throws
            // NullPointerException. Returns -1 when nothing matches.
            if (getItem(i).equals(object)) {
                return i;
            }
        }
        return -1;
    }
}
