/*
 * Shows favorite photo URLs from DBHelper as a grid of square thumbnails and opens PhotoActivity
 * on a tap. The adapter is rebuilt from the database in each onResume, so favorites changed
 * elsewhere appear when the user returns. It also shows the activity's banner, sets the action bar
 * title and removes the photo menu item.
 */
package com.lannedor.vktattoo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.util.DBHelper;
import com.squareup.picasso.Picasso;

public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gridView;

    private String[] getFavoriteUrls() {
        return DBHelper.getFavoritePhotoUrls(getActivity());
    }

    private ArrayAdapter<String> createAdapter() {
        return new ArrayAdapter<String>(getActivity(), R.layout.image_item, getFavoriteUrls()){

            // Reuses convertView when given. Picasso resizes and center-crops each image to the
            // album_image_size dimension and shows the placeholder until it loads.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if(convertView == null){
                    convertView = View.inflate(getActivity(), R.layout.image_item, null);
                }
                ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
                int size = (int)getResources().getDimension(R.dimen.album_image_size);
                Picasso.with(getActivity()).load(getItem(position)).resize(size, size).centerCrop().placeholder(R.drawable.placeholder).into(imageView);

                return convertView;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.menu_photo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gridView = (GridView)getView().findViewById(R.id.album_grid);
        gridView.setOnItemClickListener(this);
        LinearLayout banner = (LinearLayout)getActivity().findViewById(R.id.banner);
        if(banner != null){
            banner.setVisibility(View.VISIBLE);
        }
        // The options menu is turned on here, so onCreateOptionsMenu removes menu_photo while this
        // fragment is shown.
        setHasOptionsMenu(true);
    }

    /**
     * Passes the tapped index with a fresh read of all favorite URLs, so PhotoActivity gets the
     * whole list along with the starting index.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("photo_index", i);
        intent.putExtra("photo_url", getFavoriteUrls());
        getActivity().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.navigation_favorites);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        // gridView is set in onActivityCreated, which runs before onResume.
        gridView.setAdapter(createAdapter());
    }
}
