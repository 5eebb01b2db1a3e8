/*
 * Binds stream rows from a cursor and routes taps on each row's buttons to the two listeners
 * passed in. newView wires the click listeners once per inflated view and stores a ViewHolder as
 * the view's tag. bindView then overwrites the holder's post, position and liked flag with the row
 * the view now shows, so a tap always acts on the current row. The like count on the button is not
 * changed by a tap. It changes only when the cursor is rebound.
 */
package com.lannedor.vktattoo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.actions.ActionListener;
import com.lannedor.vktattoo.actions.CommentShowActionListener;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.ui.widget.RoundedTransformation;
import com.lannedor.vktattoo.util.DateTimeUtil;
import com.lannedor.vktattoo.util.SettingsManager;
import com.squareup.picasso.Picasso;

/**
 * Rows of the stream over StreamCursorLoader's cursor (the post columns plus "is_like"): the
 * photo, its author's photo and name, the relative time, and the like and comment buttons with
 * their counts. The cursor comes from a loader, so the adapter registers no observer of its own.
 */
public class StreamCursorAdapter extends CursorAdapter {
    private final ActionListener actionListener;
    private final CommentShowActionListener commentListener;

    public StreamCursorAdapter(Context context, Cursor cursor, ActionListener actionListener,
                               CommentShowActionListener commentListener) {
        super(context, cursor, 0);
        this.actionListener = actionListener;
        this.commentListener = commentListener;
    }

    /**
     * Keeps the row's views, found once in newView, together with the state the click listeners
     * read: the last bound post, its cursor position and the like state as shown.
     */
    private static class ViewHolder {
        ImageView photo;
        ImageView authorPhoto;
        TextView authorName;
        TextView time;
        Button likeButton;
        Button commentButton;
        Post post;
        int position;
        boolean liked;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.stream_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.photo = (ImageView) view.findViewById(R.id.stream_photo);
        holder.authorPhoto = (ImageView) view.findViewById(R.id.stream_author_photo);
        holder.authorName = (TextView) view.findViewById(R.id.stream_author_name);
        holder.time = (TextView) view.findViewById(R.id.stream_time);
        holder.likeButton = (Button) view.findViewById(R.id.stream_like_button);
        holder.commentButton = (Button) view.findViewById(R.id.stream_comment_button);

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle starts from the holder's flag, not the cursor, so a second tap before
                // the cursor reloads undoes the first.
                boolean liked = !holder.liked;
                // As on the photo page, the icon changes only for a signed-in user; the listener
                // is told either way, so that it can ask a guest to sign in.
                if (SettingsManager.getUserId(context) != null) {
                    holder.liked = liked;
                    setLikeIcon(holder.likeButton, liked);
                }
                // The post id is sent as a string. Liked is the state wanted, even when the icon
                // was left unchanged for a guest.
                actionListener.onLikeToggled(holder.post.getId().toString(), liked);
            }
        });
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the cursor position recorded at bind time, so the listener gets the row
                // index of the post tapped.
                commentListener.onPostCommentRequested(holder.post, holder.position);
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Post post = Post.fromCursor(cursor);
        holder.post = post;
        holder.position = cursor.getPosition();
        // The flag is reset from the cursor on every bind, so a tap's local state lasts only until
        // the view is rebound.
        holder.liked = post.isLiked();

        // The main photo is not rounded. Only the author's photo below goes through
        // RoundedTransformation.
        Picasso.with(context).load(TextUtils.isEmpty(post.getPhotoUrl()) ? null : post.getPhotoUrl())
                .placeholder(R.drawable.placeholder).into(holder.photo);
        Picasso.with(context).load(TextUtils.isEmpty(post.getPhotoUserPhoto()) ? null : post.getPhotoUserPhoto())
                .placeholder(R.drawable.placeholder).transform(new RoundedTransformation(36, 0))
                .into(holder.authorPhoto);
        holder.authorName.setText(post.getPhotoUserName());
        holder.time.setText(DateTimeUtil.formatRelativeTime(post.getTimestamp()));

        holder.likeButton.setText(String.valueOf(post.getLikeCount()));
        setLikeIcon(holder.likeButton, post.isLiked());
        holder.commentButton.setText(String.valueOf(post.getCommentCount()));
        // The comment icon shows the activated drawable for posts the cursor marks as commented.
        // The count comes straight from the cursor.
        holder.commentButton.setCompoundDrawablesWithIntrinsicBounds(post.isCommented()
                ? R.drawable.ic_stream_comment_activated : R.drawable.ic_stream_comment_default, 0, 0, 0);
    }

    /**
     * Only the left drawable is set. Passing 0 for the other three clears any drawables there.
     */
    private static void setLikeIcon(Button button, boolean liked) {
        button.setCompoundDrawablesWithIntrinsicBounds(liked
                ? R.drawable.ic_stream_like_activated : R.drawable.ic_stream_like_default, 0, 0, 0);
    }
}
