package com.lannedor.vktattoo.task;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.util.MorphiaHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Loads one user's approved posts from MongoDB, newest first. A failed load gives an empty list.
 */
public class MasterProfileTask extends AsyncTaskLoader<List<Post>> {
    private final String userId;
    private List<Post> posts;

    public MasterProfileTask(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public List<Post> loadInBackground() {
        try {
            return MorphiaHelper.getInstance().getDatastore().createQuery(Post.class)
                    .field("photoUserId").equal(userId)
                    .field("isReviewed").equal(ReviewdType.Approve)
                    .order("-timestamp")
                    .asList();
        } catch (Exception e) {
            Timber.e(e, "MasterProfileTask error");
            return new ArrayList<Post>();
        }
    }

    @Override
    public void deliverResult(List<Post> data) {
        // A result arriving after a reset is dropped, so a reset loader holds no list.
        if (isReset()) return;
        // Cached even while stopped, so the next start delivers it without a new query.
        posts = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (posts != null) {
            deliverResult(posts);
        }
        // Queries again when content changed while stopped, or when nothing is cached yet.
        if (takeContentChanged() || posts == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Forgets the cache, so the next start loads afresh.
        posts = null;
    }
}
