/*
 * Records that a user liked a post, as a Morphia-mapped entity that can also be passed between
 * Android components as a Parcelable and written into the local ProviGen like table. The parcel
 * constructor reads fields in the same order writeToParcel writes them, so the two must change
 * together.
 */
package com.lannedor.vktattoo.data;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

@Entity(value = "Like")
public class Like implements Parcelable {

    @Id
    ObjectId id;
    String userId;
    String postId;

    public Like() {
    }

    public Like(String userId, String postId) {
        this.userId = userId;
        this.postId = postId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPostId() {
        return postId;
    }

    /**
     * Only postId goes into the row; id and userId have no column in the like table declared in
     * Db.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Db.postId, postId);
        return values;
    }

    public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
        public Like createFromParcel(Parcel in) {
            return new Like(in);
        }

        public Like[] newArray(int size) {
            return new Like[size];
        }
    };

    /**
     * Reads id, userId and postId in exactly the order writeToParcel writes them; a mismatch would
     * shift every following value.
     */
    Like(Parcel parcel) {
        this.id = (ObjectId) parcel.readSerializable();
        this.userId = parcel.readString();
        this.postId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeString(userId);
        dest.writeString(postId);
    }

    public interface Db extends ProviGenBaseContract {
        @Column(Column.Type.TEXT)
        String postId = "postId";
        @ContentUri
        Uri CONTENT_URI = Uri.parse("content://vktattoo.example/like");
    }
}
