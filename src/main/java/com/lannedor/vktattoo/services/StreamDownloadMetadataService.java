package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.util.DateTimeUtil;
import com.lannedor.vktattoo.util.FillType;
import com.lannedor.vktattoo.util.FilterStreamType;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

import timber.log.Timber;

/**
 * Downloads approved posts for one stream type (a page of Latest, or the fifteen-day window of
 * Popular and Top), marks the ones the user liked and stores both in the local tables. Always
 * posts UpdateEvent, with a message on failure.
 */
public class StreamDownloadMetadataService extends IntentService {
    /**
     * Posts per All/Old page of Latest.
     */
    public static final int PAGE_SIZE = 20;

    public StreamDownloadMetadataService() {
        super("StreamDownloadMetadataService");
    }

    public static Intent getIntent(Context context, long timestamp, FillType fillType, String userId, FilterStreamType streamType) {
        return new Intent(context, StreamDownloadMetadataService.class)
                .putExtra("timestamp", timestamp)
                .putExtra("fill_type", fillType.name())
                .putExtra("user_id", userId)
                .putExtra("stream_type", streamType.name());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Without a timestamp extra this is 0.
        long timestamp = intent.getLongExtra("timestamp", 0);
        // getIntent always sets both names; valueOf throws outside the try for any other value.
        FillType fillType = FillType.valueOf(intent.getStringExtra("fill_type"));
        FilterStreamType streamType = FilterStreamType.valueOf(intent.getStringExtra("stream_type"));
        String userId = intent.getStringExtra("user_id");

        try {
            Datastore datastore = MorphiaHelper.getInstance().getDatastore();
            Query<Post> q = datastore.createQuery(Post.class);
            q.field("isReviewed").equal(ReviewdType.Approve);

            // StreamFragment's own selection narrows Popular and Top by their counts inside the
            // fifteen-day window, so their downloads bring that window's approved posts whole.
            // Only Latest pages, on to the oldest post.
            boolean wholeWindow = streamType != FilterStreamType.Latest;
            // -1 means no lower bound; post timestamps are taken to be non-negative.
            long lowerBound = wholeWindow ? DateTimeUtil.getFifteenDaysAgoMillis() : -1;

            switch (fillType) {
                case New:
                    // New asks only for posts newer than timestamp and, for Popular and Top, never
                    // older than the window. Example: window start 1000 and timestamp 1500 give a
                    // bound of 1500.
                    lowerBound = Math.max(lowerBound, timestamp);
                    break;
                case Old:
                    q.field("timestamp").lessThan(timestamp);
                    break;
            }
            // Only Latest's non-New fetches are capped at PAGE_SIZE; New brings everything newer.
            if (fillType != FillType.New && !wholeWindow) {
                q.limit(PAGE_SIZE);
            }
            // greaterThan is strict, so a post at exactly the bound is not fetched again.
            if (lowerBound >= 0) {
                q.field("timestamp").greaterThan(lowerBound);
            }
            // Newest first, so a capped page holds the newest PAGE_SIZE posts below the timestamp.
            q.order("-timestamp");

            List<Post> posts = q.asList();
            Timber.d("StreamDownloadMetadataService %s %s: %d posts", fillType, streamType, posts.size());

            // An empty Old page of Latest means the oldest post is already loaded locally.
            if (fillType == FillType.Old && !wholeWindow && posts.isEmpty()) {
                SettingsManager.setLastPostLoaded(this, true);
            }

            if (!posts.isEmpty()) {
                // Likes go in first, so the stream reload that the post insert triggers sees them.
                if (!TextUtils.isEmpty(userId)) {
                    List<String> postIds = new ArrayList<String>();
                    for (Post post : posts) {
                        // Like's postId holds the post id as a string, so the ids are converted
                        // before the in query.
                        postIds.add(post.getId().toString());
                    }
                    List<Like> likes = datastore.createQuery(Like.class)
                            .field("userId").equal(userId)
                            .field("postId").in(postIds)
                            .asList();
                    if (!likes.isEmpty()) {
                        ContentValues[] likeValues = new ContentValues[likes.size()];
                        for (int i = 0; i < likes.size(); i++) {
                            likeValues[i] = likes.get(i).toContentValues();
                        }
                        getContentResolver().bulkInsert(Like.Db.CONTENT_URI, likeValues);
                    }
                }

                ContentValues[] values = new ContentValues[posts.size()];
                for (int i = 0; i < posts.size(); i++) {
                    values[i] = posts.get(i).toContentValues();
                }
                getContentResolver().bulkInsert(Post.Db.CONTENT_URI, values);
            }
            EventBus.getDefault().post(new UpdateEvent());
        } catch (Exception e) {
            Timber.e(e, "StreamDownloadMetadataService error");
            EventBus.getDefault().post(new UpdateEvent(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
