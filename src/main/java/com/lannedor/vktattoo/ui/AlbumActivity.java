package com.lannedor.vktattoo.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Album;
import com.lannedor.vktattoo.data.Gallery;
import com.lannedor.vktattoo.util.VKDatabaseHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Grid of the photos of one gallery (the "gallery" extra): the photos of each of its VK albums,
 * loaded with photos.get off the main thread, in album order. A tap opens PhotoActivity on the
 * tapped photo. An album that fails to load adds no photos.
 */
public class AlbumActivity extends Activity implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private ArrayList<String> photoUrls = new ArrayList<String>();

    /**
     * The photo URLs of one VK album. Blocking: call it off the main thread. Network and parse
     * errors (an album VK doesn't know among them) are logged and give the URLs read so far.
     */
    private static ArrayList<String> loadAlbumPhotos(long ownerId, long albumId) {
        ArrayList<String> urls = new ArrayList<String>();
        // The API version in the query fixes the response shape read below.
        String query = VKDatabaseHelper.getApiUrl() + "photos.get?v=5.21&owner_id=" + ownerId + "&album_id=" + albumId;
        try {
            Response httpResponse = new OkHttpClient().newCall(new Request.Builder().url(query).build()).execute();
            // An unreadable body, or an error answer without "response", throws JSONException and
            // ends this album with the URLs read so far.
            JSONObject json = new JSONObject(httpResponse.body().string());
            // Version 5 answers {"response":{"count":n,"items":[...]}}.
            JSONArray items = json.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // getString throws when an item has no photo_604 key, so the album's later items
                // are skipped too.
                urls.add(items.getJSONObject(i).getString("photo_604"));
            }
        } catch (IOException e) {
            Timber.e(e, "loadAlbumPhotos");
        } catch (JSONException e) {
            Timber.e(e, "loadAlbumPhotos");
        }
        return urls;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_album);

        // The gallery extra must be present, or the title lookup below throws.
        Gallery gallery = getIntent().getParcelableExtra("gallery");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(gallery.getTitle());

        gridView = (GridView) findViewById(R.id.album_grid);
        gridView.setOnItemClickListener(this);

        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // The albums are copied, so the task does not see later changes to the gallery's list.
        new LoadPhotosTask(new ArrayList<Album>(gallery.getAlbums())).execute();
    }

    private void showPhotos(ArrayList<String> urls) {
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Replaced together with the adapter, so click positions index the shown list.
        photoUrls = urls;
        gridView.setAdapter(new ArrayAdapter<String>(this, R.layout.image_item, photoUrls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(AlbumActivity.this, R.layout.image_item, null);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                // A square resize with centerCrop fills each cell without distorting the photo.
                int size = (int) getResources().getDimension(R.dimen.album_image_size);
                Picasso.with(AlbumActivity.this).load(getItem(position)).resize(size, size).centerCrop()
                        .placeholder(R.drawable.placeholder).into(imageView);
                return convertView;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PhotoActivity.class);
        // photo_index points into the photo_url array; both are in grid order.
        intent.putExtra("photo_index", position);
        intent.putExtra("photo_url", photoUrls.toArray(new String[photoUrls.size()]));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads every album's photos in turn; the grid shows them once all have come.
     */
    private class LoadPhotosTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final List<Album> albums;

        LoadPhotosTask(List<Album> albums) {
            this.albums = albums;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> urls = new ArrayList<String>();
            // Albums load one after another, so the URLs keep album order.
            for (Album album : albums) {
                urls.addAll(loadAlbumPhotos(album.getOwnerId(), album.getAlbumId()));
            }
            return urls;
        }

        @Override
        protected void onPostExecute(ArrayList<String> urls) {
            // The task can finish after the user left; a finishing activity gets no grid update.
            if (!isFinishing()) {
                showPhotos(urls);
            }
        }
    }
}
