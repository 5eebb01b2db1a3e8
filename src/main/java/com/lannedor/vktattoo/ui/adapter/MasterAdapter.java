/*
 * Adapts a flat, already grouped list of users to a ListView that has two row layouts, chosen for
 * each position by isSection. The view type, the enabled state and getView all branch on that same
 * flag, so a recycled convertView always comes from a row of the same kind. Master rows get a
 * rounded photo loaded through Picasso and a location line from buildLocation.
 */
package com.lannedor.vktattoo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.ui.widget.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The masters list as MasterPresentation.groupUsers gives it: section rows (a city or country
 * name) and master rows (photo, name, city and country). Section rows are not clickable.
 */
public class MasterAdapter extends BaseAdapter {
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_MASTER = 1;

    private final Context context;
    /**
     * The caller's list is held by reference. Changes to it show only after notifyDataSetChanged.
     */
    private final List<User> users;

    public MasterAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover both values getItemViewType returns (0 and 1), or the recycler could
        // hand a view of the wrong layout to getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSection() ? TYPE_SECTION : TYPE_MASTER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, which is how section rows
        // become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (user.isSection()) {
            // Any convertView here was inflated from master_section, because getItemViewType keeps
            // the two layouts in separate recycle pools.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.master_section, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.master_section_title)).setText(user.getName());
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.master_item, parent, false);
        }
        ImageView photo = (ImageView) convertView.findViewById(R.id.master_item_photo);
        // A null path shows the placeholder; an empty one would throw.
        Picasso.with(context).load(TextUtils.isEmpty(user.getPhoto()) ? null : user.getPhoto())
                .placeholder(R.drawable.placeholder).transform(new RoundedTransformation(36, 0)).into(photo);
        ((TextView) convertView.findViewById(R.id.master_item_name)).setText(user.getName());
        ((TextView) convertView.findViewById(R.id.master_item_location)).setText(buildLocation(user));
        return convertView;
    }

    /**
     * Joins the non-empty parts with ", ". City "Lyon" and country "France" give "Lyon, France", a
     * country alone gives "France", and neither gives "".
     */
    private static String buildLocation(User user) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(user.getCity())) {
            builder.append(user.getCity());
        }
        if (!TextUtils.isEmpty(user.getCountry())) {
            // The separator is added only when a city was already written, so the text never
            // starts with a comma.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(user.getCountry());
        }
        return builder.toString();
    }
}
