/*
 * Refreshes the comment counts of locally stored posts from the server. If the local posts table
 * is empty it stops. Otherwise it fetches the 100 newest approved posts with only their id and
 * comment count. It then applies one update per post, matched on mongoId, in a single batch
 * through the content resolver. A fetched post with no local row matches nothing and changes
 * nothing. Errors are only logged.
 */
package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.util.MorphiaHelper;

import java.util.ArrayList;
import java.util.List;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

import timber.log.Timber;

public class CommentCountDownloadService extends IntentService {

    public CommentCountDownloadService() {
        super("CommentCountDownloadService");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, CommentCountDownloadService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    try {
        Cursor cursor = getContentResolver().query(Post.Db.CONTENT_URI, null, null, null, null);
        try {
            // An empty local table means there is nothing to update, so the server query is
            // skipped.
            if (cursor.getCount() == 0) {
                return;
            }
        } finally {
            cursor.close();
        }
        Timber.d("CommentCountDownloadService started");
        Datastore d = MorphiaHelper.getInstance().getDatastore();
        Query<Post> q = d.createQuery(Post.class);
        q.field("isReviewed").equal(ReviewdType.Approve);
        q.order("-timestamp");
        q.limit(100);
        // Only these two fields are loaded; other fields of each returned Post are left unset.
        q.retrievedFields(true, "id", "commentCount");
        List<Post> results = q.asList();

        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        for (Post post : results) {
            ContentValues values = post.toCommentCountValues();
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(Post.Db.CONTENT_URI)
                    .withValues(values)
                    .withSelection("mongoId=?", new String[]{post.getId() + ""})
                    .build();
            list.add(operation);
        }

        try {
            // The authority string must be the one the provider is registered under for the batch
            // to reach it.
            getContentResolver().applyBatch("com.lannedor.vktattoo", list);
        } catch (RemoteException e) {
            Timber.e(e, "");
        } catch (OperationApplicationException e) {
            Timber.e(e, "");
        }
        } catch (Exception e) {
            Timber.e(e, "CommentCountDownloadService error");
        }
    }
}
