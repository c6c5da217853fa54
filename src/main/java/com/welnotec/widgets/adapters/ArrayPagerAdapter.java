/*
 * Keeps pager items in a list and rebuilds the attached ViewPager after every change. Subclasses
 * supply the page views. Mutators edit the list and then call refresh, which does nothing until
 * attachToViewPager has linked a pager, and nothing while notifyUpdate is false.
 */
package com.welnotec.widgets.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class ArrayPagerAdapter<T> extends PagerAdapter {
    private final ArrayList<T> items = new ArrayList<T>();
    private ViewPager viewPager;
    /**
     * Set this to false to batch several changes without rebuilding; notifyUpdate() turns it back
     * on and rebuilds once.
     */
    private boolean notifyUpdate = true;

    public void attachToViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
    }

    public void addItem(T item) {
        items.add(item);
        refresh();
    }

    public void addItems(T... items) {
        this.items.addAll(Arrays.asList(items));
        refresh();
    }

    public void addItems(Collection<? extends T> items) {
        this.items.addAll(items);
        refresh();
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException before any refresh happens.
     */
    public void removeItem(int position) {
        items.remove(position);
        refresh();
    }

    public void removeItem(T item) {
        if (items.contains(item)) {
            items.remove(item);
            refresh();
        }
    }

    /**
     * @param position
     * @return returns the item at the <code>position</code>
     * @throws IndexOutOfBoundsException
     */
    public T getItem(int position){
        return items.get(position);
    }

    public boolean isNotifyUpdate() {
        return notifyUpdate;
    }

    public void setNotifyUpdate(boolean notifyUpdate) {
        this.notifyUpdate = notifyUpdate;
    }

    public void notifyUpdate() {
        notifyUpdate = true;
        refresh();
    }

    /**
     * Setting the adapter to null and back forces the pager to drop and recreate every page. The
     * previous page index is clamped to the new count: for example, current page 2 with the items
     * shrinking from 3 to 2 reopens page 1, with no scroll animation.
     */
    public void refresh() {
        if (notifyUpdate) {
            if (viewPager != null) {
                if (viewPager.getAdapter() == this) {
                    int currentPosition = viewPager.getCurrentItem();
                    if (currentPosition >= getCount()) {
                        currentPosition = getCount() - 1;
                    }
                    viewPager.setAdapter(null);
                    viewPager.setAdapter(this);
                    viewPager.setCurrentItem(currentPosition, false);
                } else {
                    throw new IllegalStateException("ViewPager has other adapter");
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return items.indexOf(object);
    }
}
