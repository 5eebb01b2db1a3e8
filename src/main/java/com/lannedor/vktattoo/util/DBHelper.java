package com.lannedor.vktattoo.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.Favorites;
import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Local reads and writes of favorites and likes through the content provider.
 */
public class DBHelper {

    /**
     * Every favorite photo URL, newest first; empty when there is none.
     */
    public static String[] getFavoritePhotoUrls(Context context) {
        List<String> urls = new ArrayList<String>();
        // Newest first here assumes a higher _id means a newer row.
        Cursor cursor = context.getContentResolver().query(Favorites.Db.CONTENT_URI, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                urls.add(Favorites.fromCursor(cursor).getPhotoUrl());
            }
        } finally {
            cursor.close();
        }
        // The result is an empty array, never null, when there are no favorites.
        return urls.toArray(new String[urls.size()]);
    }

    public static boolean isFavorite(Context context, String photoUrl) {
        // A null or empty URL is never looked up and counts as not favorite.
        if (TextUtils.isEmpty(photoUrl)) {
            return false;
        }
        return hasRow(context.getContentResolver(), Favorites.Db.CONTENT_URI, Favorites.Db.photoUrl, photoUrl);
    }

    /**
     * Inserts the Favorites row (the table keeps one per URL) or deletes it.
     */
    public static void updateFavorite(Context context, String photoUrl, boolean favorite) {
        if (TextUtils.isEmpty(photoUrl)) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        if (favorite) {
            resolver.insert(Favorites.Db.CONTENT_URI, new Favorites(photoUrl).toContentValues());
        } else {
            // This deletes every row with that URL.
            resolver.delete(Favorites.Db.CONTENT_URI, Favorites.Db.photoUrl + " = ?", new String[]{photoUrl});
        }
    }

    public static boolean isPostLiked(Context context, Post post) {
        return isPostLiked(context, post.getId().toString());
    }

    /**
     * True when the local Like table has a row for the post id.
     */
    private static boolean isPostLiked(Context context, String postId) {
        return hasRow(context.getContentResolver(), Like.Db.CONTENT_URI, Like.Db.postId, postId);
    }

    /**
     * Stores a like or unlike locally: the Like row is inserted or deleted and the post's
     * likeCount column goes up or down by one. Nothing changes when the state was already so.
     */
    public static void setPostLiked(Context context, String postId, boolean liked) {
        ContentResolver resolver = context.getContentResolver();
        // Checking first keeps a repeated call from moving likeCount a second time.
        if (liked == isPostLiked(context, postId)) {
            return;
        }
        if (liked) {
            resolver.insert(Like.Db.CONTENT_URI, new Like(null, postId).toContentValues());
        } else {
            resolver.delete(Like.Db.CONTENT_URI, Like.Db.postId + " = ?", new String[]{postId});
        }
        // Posts are matched by the mongoId column against the same string id that Like rows keep.
        Cursor cursor = resolver.query(Post.Db.CONTENT_URI, null, Post.Db.mongoId + " = ?", new String[]{postId}, null);
        try {
            // A post that is not cached locally has no count to change.
            if (cursor.moveToFirst()) {
                // For example, liking a post with 5 likes stores 6, and unliking it stores 5
                // again.
                ContentValues values = new ContentValues();
                values.put(Post.Db.likeCount, cursor.getInt(cursor.getColumnIndex(Post.Db.likeCount)) + (liked ? 1 : -1));
                resolver.update(Post.Db.CONTENT_URI, values, Post.Db.mongoId + " = ?", new String[]{postId});
            }
        } finally {
            cursor.close();
        }
    }

    private static boolean hasRow(ContentResolver resolver, android.net.Uri uri, String column, String value) {
        Cursor cursor = resolver.query(uri, null, column + " = ?", new String[]{value}, null);
        try {
            // Any number of matching rows counts as present.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
