/*
 * Photo viewer for stream posts that builds on PhotoActivity by putting a custom author view in
 * the action bar and filling it with the author's photo, name and relative post time when a post
 * loads; tapping that view opens the author page.
 */
package com.lannedor.vktattoo.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.util.DateTimeUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StreamPhotoActivity extends PhotoActivity {
    /**
     * ArrayList resolves to the Serializable putExtra overload, so the whole post list is
     * serialized into the intent along with the start index and the comments flag.
     */
    public static Intent newIntent(Context context, ArrayList<Post> posts, int position, boolean comment) {
        return new Intent(context, StreamPhotoActivity.class)
                .putExtra("post", posts)
                .putExtra("photo_index", position)
                .putExtra("show_comments", comment);
    }

    @Override
    protected void onPostLoaded(final Post post, String url) {
        // If no custom view is present only the favorite icon is updated.
        View customView = getActionBar().getCustomView();

        if (customView != null) {
            ImageView authorImage = (ImageView) customView.findViewById(R.id.author_photo);
            Picasso.with(this).load(post.getPhotoUserPhoto()).placeholder(R.drawable.placeholder).into(authorImage);

            ((TextView) customView.findViewById(R.id.author_title)).setText(post.getPhotoUserName());
            ((TextView) customView.findViewById(R.id.author_subtitle)).setText(DateTimeUtil.formatRelativeTime(post.getTimestamp()));

            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAuthorPage(post);
                }
            });
        }

        // Also called from onCreateOptionsMenu, since the menu and the post can arrive in either
        // order and the icon needs favoriteItem to exist.
        updateFavoriteIcon(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();

        // Set after super.onCreate so onPostLoaded can find the author view.
        actionBar.setCustomView(R.layout.photo_author_view);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_stream_photo, menu);

        favoriteItem = menu.findItem(R.id.photo_favorite);
        updateFavoriteIcon(false);

        return true;
    }
}
