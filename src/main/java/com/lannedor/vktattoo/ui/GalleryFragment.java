/*
 * Shows a list of galleries, passed in as a parcelable arguments list, in a grid, and opens
 * AlbumActivity for the tapped one. newInstance must be used so the arguments exist. The adapter
 * is built from them when the activity is created.
 */
package com.lannedor.vktattoo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Gallery;

import java.util.ArrayList;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GalleryArrayAdapter adapter;

    /**
     * The list is stored under "gallery_list", the key onActivityCreated reads.
     */
    public static GalleryFragment newInstance(ArrayList<Gallery> galleryList){
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("gallery_list", galleryList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read in onActivityCreated rather than the constructor, since the arguments bundle is restored with the
        // fragment.
        ArrayList<Gallery> galleryList = getArguments().getParcelableArrayList("gallery_list");
        adapter = new GalleryArrayAdapter(getActivity(), galleryList);
        GridView gridView = (GridView)getView().findViewById(R.id.gallery_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    /**
     * The tapped Gallery travels as the "gallery" extra. The adapter is set by then, because
     * clicks arrive only after the grid has it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("gallery", adapter.getItem(position));
        startActivity(intent);
    }
}
