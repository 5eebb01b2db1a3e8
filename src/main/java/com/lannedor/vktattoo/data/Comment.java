/*
 * Carries one comment on a post in three forms: a Morphia entity stored under the "Comment"
 * collection, a row in a ProviGen-managed table described by the nested Db contract, and a Parcel
 * passed between Android components. Every conversion writes or reads the same seven fields.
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

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

@Entity(value = "Comment")
public class Comment implements Parcelable {

    /**
     * Morphia document key. In the local table it is kept as its hex string in the commentId
     * column and parsed back by fromCursor.
     */
    @Id
    ObjectId id;
    String postId;
    String userId;
    String userName;
    String userPhoto;
    String text;
    long timestamp;

    /**
     * Used by CREATOR. Reads the fields in exactly the order writeToParcel writes them, so
     * reordering either side breaks the round trip.
     */
    Comment(Parcel parcel) {
        id = (ObjectId) parcel.readSerializable();
        postId = parcel.readString();
        userId = parcel.readString();
        userName = parcel.readString();
        userPhoto = parcel.readString();
        text = parcel.readString();
        timestamp = parcel.readLong();
    }

    /**
     * Morphia and fromCursor build instances through this no-argument constructor and then fill
     * the fields.
     */
    public Comment() {
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPostId() {
        return postId;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The cursor must already sit on a row. Each column is looked up by its name from Db. The
     * commentId text is parsed back into an ObjectId, so a row whose commentId is not a valid
     * 24-character hex id makes the ObjectId constructor throw IllegalArgumentException.
     */
    public static Comment fromCursor(Cursor cursor) {
        Comment comment = new Comment();
        comment.setId(new ObjectId(cursor.getString(cursor.getColumnIndex(Db.commentId))));
        comment.setText(cursor.getString(cursor.getColumnIndex(Db.text)));
        comment.setPostId(cursor.getString(cursor.getColumnIndex(Db.postId)));
        comment.setUserId(cursor.getString(cursor.getColumnIndex(Db.userId)));
        comment.setUserName(cursor.getString(cursor.getColumnIndex(Db.userName)));
        comment.setUserPhoto(cursor.getString(cursor.getColumnIndex(Db.userPhoto)));
        comment.setTimestamp(cursor.getLong(cursor.getColumnIndex(Db.timestamp)));
        return comment;
    }

    /**
     * id must be set before this call, because id.toString() throws NullPointerException on a null
     * id. ObjectId.toString gives the hex form that fromCursor parses, so the id survives a write
     * followed by a read.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Db.postId, postId);
        values.put(Db.userId, userId);
        values.put(Db.userName, userName);
        values.put(Db.userPhoto, userPhoto);
        values.put(Db.text, text);
        values.put(Db.timestamp, timestamp);
        values.put(Db.commentId, id.toString());

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ObjectId goes through Java serialization and must be read back with readSerializable
        // at the same position, before the strings.
        dest.writeSerializable(id);
        dest.writeString(postId);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userPhoto);
        dest.writeString(text);
        dest.writeLong(timestamp);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public interface Db extends ProviGenBaseContract {
        @Column(Column.Type.TEXT)
        public static final String commentId = "commentId";

        @Column(Column.Type.TEXT)
        public static final String postId = "postId";

        @Column(Column.Type.TEXT)
        public static final String text = "text";

        @Column(Column.Type.INTEGER)
        public static final String timestamp = "timestamp";

        @Column(Column.Type.TEXT)
        public static final String userId = "userId";

        @Column(Column.Type.TEXT)
        public static final String userName = "userName";

        @Column(Column.Type.TEXT)
        public static final String userPhoto = "userPhoto";

        @ContentUri
        public static final Uri CONTENT_URI = Uri.parse("content://com.lannedor.vktattoo/comments");
    }
}
