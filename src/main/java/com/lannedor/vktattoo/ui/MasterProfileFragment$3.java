package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Post;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid adapter that loads each post's photo into a square cell.
 */
class MasterProfileFragment$3 extends ArrayAdapter<Post> {
	final MasterProfileFragment fragment;

	MasterProfileFragment$3(MasterProfileFragment fragment, Context context, int resource,
			List list) {
		super(context, resource, list);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// Recycled views are reused; only a null convertView gets inflated.
		if (convertView == null)
			convertView = View.inflate(fragment.getActivity(),
					R.layout.master_portfolio_item, null);
		MasterProfileFragment$3$ViewHolder viewHolder = (MasterProfileFragment$3$ViewHolder) convertView
				.getTag();
		// The tag is checked separately so a recycled view without a holder still gets one.
		if (viewHolder == null) {
			viewHolder = new MasterProfileFragment$3$ViewHolder(this);
			viewHolder.imageView = ((SquaredImageView) convertView
					.findViewById(R.id.masterImageView));
			convertView.setTag(viewHolder);
		}
		// Resizing to imageSize on both sides keeps the decoded bitmap at cell size; every call
		// rebinds the image because recycled cells show other posts.
		Picasso.with(getContext())
				.load(((Post) getItem(position)).getPhotoUrl())
				.resize(fragment.imageSize, fragment.imageSize).centerCrop()
				.placeholder(R.drawable.placeholder).into(viewHolder.imageView);
		
		return convertView;
	}
}
