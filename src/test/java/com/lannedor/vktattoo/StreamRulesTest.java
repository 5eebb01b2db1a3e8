/*
 * Checks the stream's local data without any UI: StreamCursorLoader adding an is_like column after
 * Post.Db.projection, and Post and Comment surviving content-provider round trips and Parcel round
 * trips unchanged. Equality is always judged through toContentValues, so the post helper fills
 * every Post field with distinct values, and a dropped or swapped column changes the compared
 * values.
 */
package com.lannedor.vktattoo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.loader.StreamCursorLoader;

import org.bson.types.ObjectId;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The rules the stream rests on: the loader's is_like column, and posts and comments
 * kept whole through the local tables (both authorities) and through parcels.
 */
public class StreamRulesTest extends AppTest {

    /**
     * Every field gets a value distinct from the others, so a column written into the wrong place
     * shows up as a mismatch.
     */
    static Post post(String author, long timestamp) {
        Post post = new Post();
        post.setId(new ObjectId());
        post.setPhotoUrl("http://x/" + author + ".png");
        post.setPhotoUserName(author);
        post.setPhotoUserId("u-" + author);
        post.setPhotoUserPhoto("http://x/" + author + "-face.png");
        post.setPhotoStyleId(1);
        post.setPhotoBodypartId(2);
        post.setPhotoThemeId(3);
        post.setLikeCount(4);
        post.setCommentCount(5);
        post.setTimestamp(timestamp);
        post.setMaster(true);
        post.setCommented(true);
        post.setIsReviewed(ReviewdType.Approve);
        return post;
    }

    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinding is required, because after writing the position sits at the end and the
        // creator would read nothing.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void loaderMarksPostsTheLikeTableNames() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Post liked = post("Anna", 2000);
        resolver.bulkInsert(Post.Db.CONTENT_URI, new ContentValues[]{liked.toContentValues(), post("Ivan", 1000).toContentValues()});
        // The Like by "me" names only Anna's post, so only her row should be marked.
        resolver.insert(Like.Db.CONTENT_URI, new Like("me", liked.getId().toString()).toContentValues());
        Cursor cursor = new StreamCursorLoader(RuntimeEnvironment.getApplication(), Post.Db.CONTENT_URI, null, null,
                "timestamp DESC").loadInBackground();
        // is_like is appended directly after the projection, so its index equals the projection's
        // length.
        assertEquals(Post.Db.projection.length, cursor.getColumnIndex("is_like"));
        cursor.moveToFirst();
        // "timestamp DESC" puts Anna (2000) before Ivan (1000), and Post.fromCursor reads is_like
        // into isLiked.
        assertEquals("Anna true", Post.fromCursor(cursor).getPhotoUserName() + " " + Post.fromCursor(cursor).isLiked());
        cursor.moveToNext();
        assertEquals("Ivan false", Post.fromCursor(cursor).getPhotoUserName() + " " + Post.fromCursor(cursor).isLiked());
    }

    @Test
    public void postAndCommentRoundTripThroughTablesAndParcels() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Post post = post("Anna", 1000);
        resolver.insert(Post.Db.CONTENT_URI, post.toContentValues());
        post.setLikeCount(9);
        resolver.insert(Post.Db.CONTENT_URI, post.toContentValues()); // the same post replaces its row
        Cursor cursor = resolver.query(Post.Db.CONTENT_URI, null, null, null, null);
        // A single row after two inserts of the same post shows that the second insert replaced
        // the first.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The replaced row carries the later like count of 9, since the expected values are taken
        // from the updated object.
        assertEquals(post.toContentValues(), Post.fromCursor(cursor).toContentValues());
        assertEquals(post.toContentValues(), throughParcel(post, Post.CREATOR).toContentValues());

        Comment comment = new Comment();
        comment.setId(new ObjectId());
        comment.setPostId(post.getId().toString());
        comment.setUserId("me");
        comment.setUserName("Me");
        comment.setUserPhoto("http://x/me.png");
        comment.setText("Nice");
        comment.setTimestamp(1500);
        resolver.insert(Comment.Db.CONTENT_URI, comment.toContentValues());
        ContentValues again = comment.toContentValues();
        again.put(Comment.Db.text, "changed");
        resolver.insert(Comment.Db.CONTENT_URI, again); // a known comment is ignored
        cursor = resolver.query(Comment.Db.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The stored text is still "Nice", since the second insert with "changed" was dropped.
        assertEquals(comment.toContentValues(), Comment.fromCursor(cursor).toContentValues());
        assertEquals(comment.toContentValues(), throughParcel(comment, Comment.CREATOR).toContentValues());
    }
}
