/*
 * Fetches from the server the comments of one post that are newer than the newest one stored
 * locally and bulk-inserts them into the comments table. The timestamp of the latest local comment
 * is the cutoff; when none is stored, all of the post's comments are fetched. On success an
 * UpdateEvent without a message is posted, and on failure one carrying the exception message.
 */
package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.util.MorphiaHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

import timber.log.Timber;

public class DownloadCommentService extends IntentService {

    public DownloadCommentService() {
        super("AddCommentService");
    }

    public static Intent createIntent(Context context, Post post) {
        // The post travels as a Parcelable under the "post" key, which onHandleIntent reads back.
        return new Intent(context, DownloadCommentService.class).putExtra("post", post);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Post post = intent.getExtras().getParcelable("post");
        try {
            // Sorting by timestamp descending puts the newest local comment in the first row.
            Cursor cursor = getContentResolver().query(Comment.Db.CONTENT_URI, null, "postId = ?", new String[]{post.getId().toString()}, "timestamp DESC");
            Comment comment = null;
            try {
                if (cursor.moveToFirst()) {
                    comment = Comment.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }

            Datastore datastore = MorphiaHelper.getInstance().getDatastore();
            Query<Comment> q = datastore.createQuery(Comment.class);
            q.field("postId").equal(post.getId().toString());

            if (comment != null) {
                // The comparison is strict, so comments whose timestamp equals the cutoff are not
                // fetched again.
                q.field("timestamp").greaterThan(comment.getTimestamp());
            }
            // Ascending order means the comments are inserted oldest first.
            q.order("timestamp");

            List<Comment> comments = q.asList();
            ContentValues[] values = new ContentValues[comments.size()];

            int i = 0;
            for (Comment c : comments) {
                values[i] = c.toContentValues();
                i++;
            }
            // With no new comments the array is empty and the insert adds no rows.
            getContentResolver().bulkInsert(Comment.Db.CONTENT_URI, values);
            EventBus.getDefault().post(new UpdateEvent());
        } catch (Exception e) {
            Timber.e(e, "");
            // Any failure, reaching the server or in the database, is reported to the UI.
            EventBus.getDefault().post(new UpdateEvent(e.getMessage()));
        }
    }
}
