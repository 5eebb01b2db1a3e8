/*
 * Serves the app's local SQLite database through the ProviGen content provider, with tables for
 * posts, likes, favorites and comments. openHelper builds the database helper and keeps it in
 * sqliteHelper. bulkInsert reuses that helper, so it needs openHelper to have run first. The
 * helper gives each table one unique column with a conflict rule. On upgrade it creates the
 * comments table for old schemas and adds any columns the contract classes declare but the tables
 * lack.
 */
package com.lannedor.vktattoo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lannedor.vktattoo.data.Comment;
import com.lannedor.vktattoo.data.Favorites;
import com.lannedor.vktattoo.data.Like;
import com.lannedor.vktattoo.data.Post;
import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.helper.TableBuilder;
import com.tjeannin.provigen.helper.TableUpdater;

import timber.log.Timber;

public class StreamContentProvider extends ProviGenProvider {

    private SQLiteOpenHelper sqliteHelper;

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        try {
            SQLiteDatabase db = this.sqliteHelper.getWritableDatabase();
            // The last path segment of the URI is taken as the table name, so the URI must end in
            // an existing table's name or the inserts fail.
            String table = uri.getLastPathSegment();
            int rowCount = values.length;
            // All rows go in one transaction, so either the whole batch is written or, when any
            // insertOrThrow throws, none of it is.
            db.beginTransaction();
            try {
                for (int i = 0; i < rowCount; i++) {
                    db.insertOrThrow(table, null, values[i]);
                }
                db.setTransactionSuccessful();
            } finally {
                // Ends the transaction when an insert throws too, rolling the batch back.
                db.endTransaction();
            }
            // Observers of the URI are told only after the transaction has ended successfully.
            getContext().getContentResolver().notifyChange(uri, null);
            // The result is the number of rows passed in, not the number stored: 5 values where 2
            // hit an IGNORE rule on a unique column still return 5.
            return rowCount;
        } catch (SQLException e) {
            Timber.e(e, "Can't make bulk insert");
        }
        // Reached only after a SQLException has been logged; nothing is notified in that case.
        return 0;
    }

    @Override
    public Class[] contractClasses() {
        // The contract classes from which ProviGen maps content URIs to the four tables.
        return new Class[]{Post.Db.class, Like.Db.class, Favorites.Db.class, Comment.Db.class};
    }

    @Override
    public SQLiteOpenHelper openHelper(Context context) {
        // The database is named StreamDatabase at schema version 8; opening a file at a lower
        // version runs onUpgrade.
        sqliteHelper = new SQLiteOpenHelper(getContext(), "StreamDatabase", null, 8) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                // A new post whose mongoId already exists replaces the old row, while the like,
                // favorite and comment tables keep the first row and drop a duplicate of their key
                // column.
                new TableBuilder(Post.Db.class).addConstraint("mongoId", "UNIQUE", "REPLACE").createTable(sqLiteDatabase);
                new TableBuilder(Like.Db.class).addConstraint("postId", "UNIQUE", "IGNORE").createTable(sqLiteDatabase);
                new TableBuilder(Favorites.Db.class).addConstraint("photoUrl", "UNIQUE", "IGNORE").createTable(sqLiteDatabase);
                new TableBuilder(Comment.Db.class).addConstraint("commentId", "UNIQUE", "IGNORE").createTable(sqLiteDatabase);
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                // Databases below version 8 get the comments table here; any exception from
                // creating it, for example because it already exists, is swallowed.
                if (oldVersion < 8) {
                    try {
                        new TableBuilder(Comment.Db.class).addConstraint("commentId", "UNIQUE", "IGNORE").createTable(sqLiteDatabase);
                    } catch (Exception ignore) {
                    }
                }
                // Runs on every upgrade and only adds columns that are missing, so existing rows
                // and data are kept.
                TableUpdater.addMissingColumns(sqLiteDatabase, Post.Db.class);
                TableUpdater.addMissingColumns(sqLiteDatabase, Like.Db.class);
                TableUpdater.addMissingColumns(sqLiteDatabase, Favorites.Db.class);
                TableUpdater.addMissingColumns(sqLiteDatabase, Comment.Db.class);
            }
        };
        return sqliteHelper;
    }
}
