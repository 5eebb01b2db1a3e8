/*
 * Binds Gallery items to grid cells showing each gallery's title and cover image. Recycled cells
 * are reused through a holder stored in the view's tag.
 */
package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Gallery;

import java.util.List;

public class GalleryArrayAdapter extends ArrayAdapter<Gallery> {

    public GalleryArrayAdapter(Context context, List<Gallery> objects) {
        super(context, R.layout.gallery_item, objects);
    }

    /**
     * Caches a cell's child views so binding skips findViewById.
     */
    static class ViewHolder
    {
        TextView title;
        ImageView image;
    }

    /**
     * Every cell this adapter binds comes from here, so getView's cast of a recycled view's tag
     * holds.
     */
    public View createView(){
        View view = View.inflate(getContext(), R.layout.gallery_item, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)view.findViewById(R.id.gallery_title);
        holder.image = (ImageView)view.findViewById(R.id.gallery_image);
        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = createView();
        }
        // Binding sets both the title and the image every time, so nothing from the cell's earlier
        // item remains.
        Gallery galleryItem = getItem(position);
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.title.setText(galleryItem.getTitle());
        // -1 means no cover, and then a recycled view's earlier cover is cleared.
        if(galleryItem.getCoverResId() != -1){
            holder.image.setImageResource(galleryItem.getCoverResId());
        } else {
            holder.image.setImageDrawable(null);
        }
        return convertView;
    }
}
