/*
 * Turns a flat ListAdapter into grid rows for a list view. Each row is a horizontal LinearLayout
 * holding up to columnNum cells from the wrapped adapter. When a row is rebound, its cells go into
 * per-type pools and are offered back to the wrapped adapter as convert views. Changes in the
 * wrapped adapter are forwarded to this adapter's observers.
 */
package com.welnotec.widgets.adapters;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.welnotec.main.Utils;

import java.util.ArrayDeque;

import lt.telnolor.welnotec.R;

public class GridAdapterWrapper extends BaseAdapter {
    private final ListAdapter adapter;
    private final SparseArray<ArrayDeque<View>> cellsPool;
    private int columnNum = 1;
    private int space = 0;

    /**
     * Cell height mode: SQUARE makes each cell as tall as it is wide, WRAP_CONTENT lets the cell
     * size itself, and any other value is a fixed pixel height.
     */
    private int height = SQUARE;
    public static final int SQUARE = -10;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public GridAdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DelegateDataSetObserver());
        cellsPool = new SparseArray<ArrayDeque<View>>(adapter.getViewTypeCount());
    }

    public int getSpace() {
        return space;
    }

    /**
     * No change notification follows, so the new spacing shows only as rows are bound again.
     */
    public void setSpace(int space) {
        this.space = space;
    }

    public int getColumnCount() {
        return columnNum;
    }

    public void setColumnNum(int columnNum) {
        this.columnNum = columnNum;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Rounds up so that a partial last row still counts; for example, 7 items in 3 columns
        // give 3 rows.
        return (int) Math.ceil((float) adapter.getCount() / (float) getColumnCount());
    }

    @Override
    public Object getItem(int position) {
        // A row stands for its first cell, the one getView starts it with.
        return adapter.getItem(getColumnCount() * position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(getColumnCount() * position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup l = (ViewGroup) convertView;
        final int numColumns = getColumnCount();
        int index = numColumns * position;
        final int cellWidth = calculateCellWidth(parent.getWidth());
        final int cellHeight;
        if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            cellHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (height == SQUARE) {
            cellHeight = cellWidth;
        } else {
            cellHeight = height;
        }

        // The tag marks rows built here, so a cell found inside such a row is detached and moved
        // rather than rejected.
        if (l == null) {
            l = new LinearLayout(parent.getContext());
            l.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            l.setTag(R.id.grid_adapter_is_item_parent, true);
        }

        //return all to pool
        for (int i = 0; i < l.getChildCount(); i++) {
            int type = (Integer) l.getChildAt(i).getTag(R.id.grid_adapter_item_tag);
            addCellToPool(type, l.getChildAt(i));
        }
        l.removeAllViews();

        // Cell indices run from the row's first index up to the smaller of that index plus
        // columnNum and the item count; for example, row 2 of 7 items in 3 columns holds only item
        // 6.
        for (int i = index; i < Math.min(index + numColumns, adapter.getCount()); i++) {
            int type = adapter.getItemViewType(i);
            View cachedView = getCellFromPool(type);
            View v = adapter.getView(i, cachedView, l);
            v.setTag(R.id.grid_adapter_item_tag, type);
            View vParent = (View) v.getParent();
            if (vParent != null) {
                if (vParent.getTag(R.id.grid_adapter_is_item_parent) != null) {
                    Utils.removeFromParent(v);
                } else {
                    throw new IllegalStateException("Your adapter must provide view without parent");
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            // Every cell gets a left margin of space. The row padding adds space at the bottom of
            // every row and at the top of the first row only, so the gap between rows equals
            // space.
            lp.setMargins(space, 0, 0, 0);
            l.addView(v, lp);
        }
        l.setPadding(0, position == 0 ? space : 0, 0, space);
        
        return l;
    }

    private ArrayDeque<View> getCellPoolByType(int type) {
        if (cellsPool.get(type) == null) {
            cellsPool.put(type, new ArrayDeque<View>());
        }
        return cellsPool.get(type);
    }

    private void addCellToPool(int type, View cell) {
        getCellPoolByType(type).add(cell);
    }

    private View getCellFromPool(int type) {
        return getCellPoolByType(type).poll();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private int calculateCellWidth(int parentWidth) {
        // Removes one outer gap, splits the rest by column, then removes each cell's left margin:
        // width 1000, space 10 and 3 columns give 990 / 3 - 10 = 320.
        return (int) ((float) (parentWidth - space) / (float) getColumnCount()) - space;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Rows report themselves as disabled, so the list does not treat a whole row as one
        // selectable item.
        return false;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        notifyDataSetChanged();
    }

    class DelegateDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
