/*
 * Loads posts from the content provider and returns them as an in-memory cursor with an extra
 * is_like column. is_like is "1" for a post whose id appears in the likes table and "0" otherwise.
 * All like postIds are read first. Then each post row is rebuilt from a Post object. The returned
 * cursor watches the posts URI through the loader's observer, so a change to posts makes the
 * loader reload.
 */
package com.lannedor.vktattoo.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StreamCursorLoader extends CursorLoader {
    /**
     * One observer, kept for the loader's lifetime, is registered on each cursor this loader
     * returns.
     */
    private final ForceLoadContentObserver forceLoadObserver = new ForceLoadContentObserver();
    /**
     * The query arguments are kept here because loadInBackground runs its own queries with them.
     */
    private final String sortOrder;
    private final String[] selectionArgs;
    private final String selection;

    public StreamCursorLoader(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, null, selection, selectionArgs, sortOrder);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Timber.d("Like start load");
        // Posts are always queried from the posts URI, with the selection, arguments and order
        // given to the constructor; the URI passed to the constructor is not used here.
        Cursor cursor = getContext().getContentResolver().query(Post.Db.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        // Every like is read, with no filter.
        Cursor likeCursor = getContext().getContentResolver().query(Like.Db.CONTENT_URI, null, null, null, null);
        // The names are the post projection followed by is_like. addRow below supplies 16 values,
        // so the rows fit only when the projection has 15 columns, making is_like index 15.
        String[] columnNames = new String[Post.Db.projection.length + 1];
        for (int i = 0; i < columnNames.length; i++) {
            if (i == columnNames.length - 1) {
                columnNames[i] = "is_like";
            } else {
                columnNames[i] = Post.Db.projection[i];
            }
        }
        MatrixCursor matrix = new MatrixCursor(columnNames);
        List<String> likeIds = new ArrayList<String>();
        try {
            // An error while reading likes is logged, and the posts still load with whatever ids
            // were collected before it.
            if (likeCursor.moveToFirst()) {
                do {
                    String id = likeCursor.getString(likeCursor.getColumnIndex("postId"));
                    likeIds.add(id);
                } while (likeCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e(e, "");
        } finally {
            likeCursor.close();
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    Post post = Post.fromCursor(cursor);
                    // The match is made on strings, so a like's postId must equal the text of the
                    // post id's toString.
                    boolean isLiked = likeIds.contains(post.getId().toString());
                    post.setLiked(isLiked);

                    // Values must follow the columnNames order. The first comes from column 0 of
                    // the post cursor read as an int, the rest come from the Post, and booleans
                    // become "1" or "0".
                    Object[] values = new String[]{
                            cursor.getInt(0) + "",
                            post.getId().toString(),
                            post.isMaster() ? "1" : "0",
                            post.isCommented() ? "1" : "0",
                            post.getTimestamp() + "",
                            post.getPhotoUrl(),
                            post.getPhotoStyleId() + "",
                            post.getPhotoBodypartId() + "",
                            post.getPhotoThemeId() + "",
                            post.getPhotoUserName(),
                            post.getPhotoUserId(),
                            post.getPhotoUserPhoto(),
                            post.getIsReviewed().name(),
                            post.getLikeCount() + "",
                            post.getCommentCount() + "",
                            post.isLiked() ? "1" : "0"
                    };
                    matrix.addRow(values);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception stops the loop, and the rows added before it are still returned.
            Timber.e(e, "");
        } finally {
            cursor.close();
        }
        if (matrix != null) {
            // Binding to the posts URI lets a notifyChange on that URI, such as one from
            // bulkInsert or LikeCountDownloadService, reach the observer registered next.
            matrix.setNotificationUri(getContext().getContentResolver(), Post.Db.CONTENT_URI);
            matrix.getCount();
            matrix.registerContentObserver(this.forceLoadObserver);
        }
        return matrix;
    }
}
