// Stand-in for ProviGen's ProviGenProvider (the library is not served anywhere reachable): a
// ContentProvider over the SQLite tables that the subclass's contract classes declare. The table
// is the URI's first path segment, whatever the authority.
package com.tjeannin.provigen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tjeannin.provigen.helper.Contracts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ProviGenProvider extends ContentProvider {
    private SQLiteOpenHelper openHelper;
    private final Set<String> tables = new HashSet<String>();

    /**
     * The contract interfaces, one per table.
     */
    public abstract Class[] contractClasses();

    public abstract SQLiteOpenHelper openHelper(Context context);

    @Override
    public boolean onCreate() {
        for (Class contract : contractClasses()) {
            tables.add(Contracts.tableName(contract));
        }
        openHelper = openHelper(getContext());
        return true;
    }

    /**
     * Only the first path segment is used, so a row URI such as table/5 still acts on the whole
     * table and getType always gives the dir type, whereas ProviGen itself maps such URIs to the
     * single row.
     */
    private String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !tables.contains(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = openHelper.getWritableDatabase().insert(table(uri), null, values);
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
