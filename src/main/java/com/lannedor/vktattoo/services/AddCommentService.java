/*
 * Handles one comment per intent. It reads the post from the local database, raises its local
 * comment count and marks it commented, then increments commentCount on the server's post. It then
 * saves the comment to the server and starts DownloadCommentService to pull new comments into the
 * local table. Any exception is logged and an UpdateEvent with the internet-problem message is
 * posted, and the steps already done stay done.
 */
package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.util.MorphiaHelper;

import de.greenrobot.event.EventBus;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;

import timber.log.Timber;

public class AddCommentService extends IntentService {

    public AddCommentService() {
        super("AddCommentService");
    }

    public static Intent createIntent(Context context, Comment comment) {
        // The comment travels as a Parcelable under the "comment" key, which onHandleIntent reads
        // back.
        return new Intent(context, AddCommentService.class).putExtra("comment", comment);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Comment comment = intent.getExtras().getParcelable("comment");
        try {
            Cursor cursor = getContentResolver().query(Post.Db.CONTENT_URI, null, "mongoId =?",
                    new String[]{comment.getPostId() + ""}, null);
            // Assumes the post exists locally; an empty cursor makes fromCursor fail.
            Post post;
            try {
                cursor.moveToFirst();
                post = Post.fromCursor(cursor);
            } finally {
                cursor.close();
            }
            // The new count comes from the local row, so a stored 4 becomes 5, while the server
            // increments its own stored value separately.
            int count = post.getCommentCount() + 1;

            ContentValues values = new ContentValues();
            values.put("commentCount", count);
            values.put("is_commented", true);
            getContentResolver().update(Post.Db.CONTENT_URI, values, "mongoId = ?", new String[]{comment.getPostId() + ""});

            Datastore dao = MorphiaHelper.getInstance().getDatastore();
            // The server post is found by turning postId into an ObjectId. A postId that is not a
            // valid ObjectId string throws here, after the local update has already been written.
            dao.update(
                    dao.find(Post.class, "_id", new ObjectId(comment.getPostId())),
                    dao.createUpdateOperations(Post.class).inc("commentCount")
            );

            dao.save(comment);
            // Started after the save, so the download, which asks for comments newer than the
            // newest local one, can include this comment.
            startService(DownloadCommentService.createIntent(this, post));

        } catch (Exception e) {
            Timber.e(e, "");
            EventBus.getDefault().post(new UpdateEvent(getString(R.string.internet_problem)));
        }
    }
}
