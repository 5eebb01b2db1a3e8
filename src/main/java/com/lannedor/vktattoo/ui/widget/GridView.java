package com.lannedor.vktattoo.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that takes header views above its items. Each header fills one whole row: the
 * header sits in the row's first cell, measured to the grid's full width, and the row's other
 * cells are invisible placeholders of the header's height. So the adapter positions, and the
 * positions handed to item click listeners, count numColumns positions for each header row.
 * Headers must be added before setAdapter.
 */
public class GridView extends android.widget.GridView {
    /**
     * This list holds the FullWidthLayout wrappers, not the views passed in.
     */
    private final List<View> headers = new ArrayList<View>();
    private HeaderAdapter headerAdapter;

    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only setAdapter decides whether the adapter is wrapped. A header added when no wrapper
     * exists is not shown until setAdapter is called again.
     */
    public void addHeaderView(View view) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        headers.add(container);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no header or a null adapter, positions stay the adapter's own.
        if (headers.isEmpty() || adapter == null) {
            headerAdapter = null;
            super.setAdapter(adapter);
        } else {
            headerAdapter = new HeaderAdapter(adapter);
            super.setAdapter(headerAdapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto_fit the column count is known only after measuring; the header rows follow it.
        if (headerAdapter != null && headerAdapter.columns != columnCount()) {
            // Notifying only on a change matters, because notifying lays out and so measures
            // again.
            headerAdapter.notifyChanged();
        }
    }

    int columnCount() {
        int columns = getNumColumns();
        // Before auto_fit is resolved the count is not positive. Using 1 keeps header positions
        // sane and the divisions in getView away from zero.
        return columns > 0 ? columns : 1;
    }

    /**
     * Measures its header at the grid's full width, so the header spans the whole row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // This is the width inside the grid's padding. It is 0 before the grid is first
            // measured, and then the given spec is kept.
            int width = GridView.this.getMeasuredWidth() - GridView.this.getPaddingLeft() - GridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * An empty cell beside a header; it takes the header's height, since the grid takes a row's
     * height from the row's last cell.
     */
    private static class Placeholder extends View {
        private final View header;

        Placeholder(Context context, View header) {
            super(context);
            this.header = header;
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header is the row's first cell, so it is measured before its placeholders.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;
        private final ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
        /**
         * Positions use this snapshot rather than getNumColumns, so they change only together with
         * a notification.
         */
        int columns = columnCount();

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyChanged() {
            columns = columnCount();
            // The loop runs over a copy, so an observer may unregister during onChanged.
            for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
                observer.onChanged();
            }
        }

        private int headerPositions() {
            // For example, 2 headers and 3 columns give grid positions 0 to 5 as header cells, and
            // adapter position 0 becomes grid position 6.
            return headers.size() * columns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerPositions() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerPositions() ? null : adapter.getItem(position - headerPositions());
        }

        @Override
        public long getItemId(int position) {
            return position < headerPositions() ? -1 : adapter.getItemId(position - headerPositions());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerPositions()) {
                // With 3 columns, position 4 is header 1, cell 1, which is a placeholder.
                View header = headers.get(position / columns);
                if (position % columns == 0) {
                    // The header view is returned as is, and convertView is never used for it.
                    return header;
                }
                // Header-type views are not recycled, so a fresh placeholder is made every time.
                return new Placeholder(parent.getContext(), header);
            }
            return adapter.getView(position - headerPositions(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerPositions() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerPositions());
        }

        @Override
        public int getViewTypeCount() {
            // The header type is the negative ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which needs no slot
            // in this count.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells are disabled, so they take no clicks or selection.
            return position >= headerPositions() && adapter.isEnabled(position - headerPositions());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
            // Observers go to the wrapped adapter as well, so its changes reach the grid. The
            // local list is only for column changes.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
