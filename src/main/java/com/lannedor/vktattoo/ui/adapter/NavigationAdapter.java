/*
 * Binds a list of drawer items to rows inflated from a single layout, reusing convertView because
 * every row has the same shape. Each row shows the item's title, and its icon only when the item
 * has a positive icon resource id.
 */
package com.lannedor.vktattoo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.NavigationItem;

import java.util.List;

/**
 * Rows of the navigation drawer: the item's icon and title.
 */
public class NavigationAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list is kept by reference, and the position is used as the row id.
     */
    private final List<NavigationItem> items;

    public NavigationAdapter(Context context, List<NavigationItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_item, parent, false);
        }
        NavigationItem item = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.navigation_icon);
        // A missing icon entry comes as -1 from the icons array.
        if (item.getIconResId() > 0) {
            icon.setImageResource(item.getIconResId());
            // Visibility is set in both branches because a recycled row may come from an item
            // whose icon was hidden.
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.navigation_title)).setText(item.getTitle());
        return convertView;
    }
}
