/*
 * Refreshes the like counts of locally stored posts from the server. If the local posts table is
 * empty it stops. Otherwise it fetches the 100 newest approved posts with only their id and like
 * count. It then applies one update per post, matched on mongoId, in a single batch, and notifies
 * observers of the posts URI. A fetched post with no local row matches nothing. Errors are only
 * logged.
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

public class LikeCountDownloadService extends IntentService {

    public LikeCountDownloadService() {
        super("LikeCountDownloadService");
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, LikeCountDownloadService.class);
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
        Timber.d("LikeCountDownloadService started");
        Datastore d = MorphiaHelper.getInstance().getDatastore();
        Query<Post> q = d.createQuery(Post.class);
        q.field("isReviewed").equal(ReviewdType.Approve);
        q.order("-timestamp");
        q.limit(100);
        // Only these two fields are loaded; other fields of each returned Post are left unset.
        q.retrievedFields(true, "id", "likeCount");
        List<Post> results = q.asList();

        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        for (Post post : results) {
            ContentValues values = post.toLikeCountValues();
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(Post.Db.CONTENT_URI)
                    .withValues(values)
                    .withSelection("mongoId=?", new String[]{post.getId() + ""})
                    .build();
            list.add(operation);
        }

        try {
            getContentResolver().applyBatch("com.lannedor.vktattoo", list);
            // Reached only when applyBatch returns without throwing; a StreamCursorLoader bound to
            // the posts URI then reloads.
            getContentResolver().notifyChange(Post.Db.CONTENT_URI, null);
        } catch (RemoteException e) {
            Timber.e(e, "");
        } catch (OperationApplicationException e) {
            Timber.e(e, "");
        }
        } catch (Exception e) {
            Timber.e(e, "LikeCountDownloadService error");
        }
    }
}
