/*
 * Holds a single photo URL saved as a favorite and moves it between a provider row described by
 * the nested Db contract, ContentValues for inserts, and a Parcel.
 */
package com.lannedor.vktattoo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

public class Favorites implements Parcelable {
    String photoUrl;

    public Favorites() {

    }

    public Favorites(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Expects the cursor to sit on a row that has a photoUrl column; only that column is read.
     */
    public static Favorites fromCursor(Cursor cursor) {
        Favorites favorite = new Favorites();
        favorite.setPhotoUrl(cursor.getString(cursor.getColumnIndex(Db.photoUrl)));

        return favorite;
    }

    /**
     * A null photoUrl is put as a null value for that column.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Db.photoUrl, photoUrl);

        return values;
    }

    /**
     * Reads back the single string that writeToParcel writes.
     */
    private Favorites(Parcel in) {
        photoUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoUrl);
    }

    public static final Creator<Favorites> CREATOR = new Creator<Favorites>() {
        @Override
        public Favorites createFromParcel(Parcel in) {
            return new Favorites(in);
        }

        @Override
        public Favorites[] newArray(int size) {
            return new Favorites[size];
        }
    };

    /**
     * ProviGen builds the favorites table from this one TEXT column and registers it under the
     * content URI below.
     */
    public interface Db extends ProviGenBaseContract {
        @Column(Column.Type.TEXT)
        public static final String photoUrl = "photoUrl";

        @ContentUri
        public static final Uri CONTENT_URI = Uri.parse("content://com.lannedor.vktattoo/favorites");
    }
}
