package com.lannedor.vktattoo.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.actions.ActionListener;
import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.services.AddCommentService;
import com.lannedor.vktattoo.util.DBHelper;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

import timber.log.Timber;

/**
 * Base of the app's screens: handles comments, likes and favorites for the fragments they host.
 * Guests are sent to LoginActivity.
 */
public class BaseActivity extends FragmentActivity implements ActionListener {

    @Override
    public void onCommentSelected(Comment comment) {
        // A null comment means a guest, who gets the login screen instead.
        if (comment == null) {
            startActivity(LoginActivity.createIntent(this, R.string.comment_posts));
            return;
        }
        startService(AddCommentService.createIntent(this, comment));
    }

    /**
     * Stores the like locally (Like row, post's likeCount) and remotely (Like entity, Post
     * likeCount) off the main thread, then posts an UpdateEvent, with a message on failure.
     */
    @Override
    public void onLikeToggled(final String postId, final boolean liked) {
        final String userId = SettingsManager.getUserId(this);
        // No stored user id means a guest; nothing is stored then.
        if (userId == null) {
            startActivity(LoginActivity.createIntent(this, R.string.login_message));
            return;
        }
        // The application context outlives this activity, so the thread keeps no screen alive.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The local change comes first; if the remote save then fails, the local row
                    // stays changed and the failure is reported.
                    DBHelper.setPostLiked(context, postId, liked);
                    saveRemoteLike(userId, postId, liked);
                    EventBus.getDefault().post(new UpdateEvent());
                } catch (Exception e) {
                    Timber.e(e, "like error");
                    EventBus.getDefault().post(new UpdateEvent(context.getString(R.string.internet_problem)));
                }
            }
        }, "like").start();
    }

    /**
     * Saves or removes the user's Like entity; the Post's likeCount changes only when the entity
     * did, so a repeated tap counts once.
     */
    static void saveRemoteLike(String userId, String postId, boolean liked) {
        Datastore datastore = MorphiaHelper.getInstance().getDatastore();
        Query<Like> likes = datastore.createQuery(Like.class)
                .field("userId").equal(userId)
                .field("postId").equal(postId);
        boolean exists = likes.get() != null;
        // The remote state already matches, so neither the Like nor likeCount is touched.
        if (liked == exists) {
            return;
        }
        if (liked) {
            datastore.save(new Like(userId, postId));
        } else {
            // Deletes every Like matching this user and post.
            datastore.delete(likes);
        }
        // postId must be a valid ObjectId hex string, or the ObjectId constructor throws.
        datastore.update(
                datastore.createQuery(Post.class).field("_id").equal(new ObjectId(postId)),
                datastore.createUpdateOperations(Post.class).inc("likeCount", liked ? 1 : -1));
    }

    @Override
    public void onFavoriteToggled(String photoUrl, boolean favorite) {
        // Runs on the calling thread, unlike the like.
        DBHelper.updateFavorite(this, photoUrl, favorite);
    }
}
