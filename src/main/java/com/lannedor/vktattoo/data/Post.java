/*
 * Describes a photo post and moves it between three forms: Morphia's document mapping, an Android
 * Parcel, and rows of the local ProviGen post table through toContentValues and fromCursor. The
 * table stores booleans as 1/0 integers and the review state and Mongo id as text, and fromCursor
 * turns them back into fields. isLiked and isCommented are transient to Morphia. isLiked comes
 * only from a joined cursor column and is neither stored nor parceled, while description is
 * parceled but has no table column.
 */
package com.lannedor.vktattoo.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity(value = "Post")
public class Post implements Parcelable {
    @Id
    ObjectId id;
    long timestamp;
    String description;
    ReviewdType isReviewed;
    String photoUrl;
    int photoStyleId;
    int likeCount;
    int commentCount;
    int photoBodypartId;
    int photoThemeId;
    String photoUserName;
    String photoUserId;
    String photoUserPhoto;
    boolean isMaster;

    /**
     * Morphia does not store it and it is not parceled; only fromCursor sets it, from an is_like
     * column.
     */
    @Transient
    boolean isLiked;

    /**
     * Morphia skips it, but the local table keeps it as is_commented and the parcel carries it.
     */
    @Transient
    boolean isCommented;

    public Post() {
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIsReviewed(ReviewdType isReviewed) {
        this.isReviewed = isReviewed;
    }

    public void setPhotoUserPhoto(String photoUserPhoto) {
        this.photoUserPhoto = photoUserPhoto;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setPhotoThemeId(int photoThemeId) {
        this.photoThemeId = photoThemeId;
    }

    public void setPhotoUserId(String photoUserId) {
        this.photoUserId = photoUserId;
    }

    public void setCommented(boolean commented) {
        this.isCommented = commented;
    }

    public boolean isCommented() {
        return isCommented;
    }

    public String getPhotoUserPhoto() {
        return photoUserPhoto;
    }

    public void setPhotoStyleId(int photoStyleId) {
        this.photoStyleId = photoStyleId;
    }

    public void setPhotoUserName(String photoUserName) {
        this.photoUserName = photoUserName;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setPhotoBodypartId(int photoBodypartId) {
        this.photoBodypartId = photoBodypartId;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUserId() {
        return photoUserId;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getPhotoThemeId() {
        return photoThemeId;
    }

    public int getPhotoStyleId() {
        return photoStyleId;
    }

    public int getPhotoBodypartId() {
        return photoBodypartId;
    }

    public String getPhotoUserName() {
        return photoUserName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public ReviewdType getIsReviewed() {
        return isReviewed;
    }

    public ObjectId getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Builds a full row for insert. The Mongo id becomes text through string concatenation, which
     * gives its hex form, and fromCursor parses that back with new ObjectId. isReviewed must be
     * set, since name() is called on it unconditionally; description and isLiked are left out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Db.mongoId, "" + id);
        values.put(Db.photoUrl, photoUrl);
        values.put(Db.photoUserName, photoUserName);
        values.put(Db.photoUserId, photoUserId);
        values.put(Db.photoUserPhoto, photoUserPhoto);
        values.put(Db.photoBodypartId, photoBodypartId);
        values.put(Db.likeCount, likeCount);
        values.put(Db.commentCount, commentCount);
        values.put(Db.photoStyleId, photoStyleId);
        values.put(Db.photoThemeId, photoThemeId);
        values.put(Db.timestamp, timestamp);
        // Booleans become 1 or 0 so that fromCursor can test them with == 1.
        values.put(Db.isMaster, isMaster ? 1 : 0);
        values.put(Db.isCommented, isCommented ? 1 : 0);
        values.put(Db.isReview, isReviewed.name());
        return values;
    }

    /**
     * Single-column row for updating only the like counter of an existing post row, leaving its
     * other columns untouched.
     */
    public ContentValues toLikeCountValues() {
        ContentValues values = new ContentValues();
        values.put(Db.likeCount, likeCount);
        return values;
    }

    /**
     * Same as toLikeCountValues, but for commentCount.
     */
    public ContentValues toCommentCountValues() {
        ContentValues values = new ContentValues();
        values.put(Db.commentCount, commentCount);
        return values;
    }

    /**
     * Rebuilds a Post from the cursor's current row by column name, so every column in
     * Db.projection must be present, because getColumnIndex gives -1 for a missing column. _id is
     * not read, and description stays null.
     */
    public static Post fromCursor(Cursor cursor) {
        Post post = new Post();
        post.setPhotoUrl(cursor.getString(cursor.getColumnIndex(Db.photoUrl)));
        post.setPhotoThemeId(cursor.getInt(cursor.getColumnIndex(Db.photoThemeId)));
        post.setPhotoBodypartId(cursor.getInt(cursor.getColumnIndex(Db.photoBodypartId)));
        post.setLikeCount(cursor.getInt(cursor.getColumnIndex(Db.likeCount)));
        post.setCommentCount(cursor.getInt(cursor.getColumnIndex(Db.commentCount)));
        post.setPhotoStyleId(cursor.getInt(cursor.getColumnIndex(Db.photoStyleId)));
        post.setTimestamp(cursor.getLong(cursor.getColumnIndex(Db.timestamp)));
        post.setPhotoUserName(cursor.getString(cursor.getColumnIndex(Db.photoUserName)));
        post.setPhotoUserId(cursor.getString(cursor.getColumnIndex(Db.photoUserId)));
        post.setPhotoUserPhoto(cursor.getString(cursor.getColumnIndex(Db.photoUserPhoto)));
        post.setMaster(cursor.getInt(cursor.getColumnIndex(Db.isMaster)) == 1);
        post.setCommented(cursor.getInt(cursor.getColumnIndex(Db.isCommented)) == 1);
        // A null or empty is_review becomes Approve: null, then "Approve", then
        // ReviewdType.Approve. Any other text must match a constant name exactly, or valueOf
        // throws.
        String isReviewed = cursor.getString(cursor.getColumnIndex(Db.isReview));
        isReviewed = TextUtils.isEmpty(isReviewed) ? ReviewdType.Approve.name() : isReviewed;
        post.setIsReviewed(ReviewdType.valueOf(isReviewed));
        // mongoId holds the hex text written by toContentValues, and the ObjectId constructor
        // parses it back.
        post.setId(new ObjectId(cursor.getString(cursor.getColumnIndex(Db.mongoId))));

        // the like flag is only present in joined queries
        int isLikIndex = cursor.getColumnIndex("is_like");
        // Without that column the flag keeps its default of false.
        if(isLikIndex > -1)
            post.setLiked(cursor.getInt(isLikIndex) == 1);

        return post;
    }

    public static Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them. isReviewed comes back by name,
     * and isLiked is not in the parcel, so it is false afterwards.
     */
    Post(Parcel parcel) {
        this.id = (ObjectId) parcel.readSerializable();
        this.timestamp = parcel.readLong();
        this.description = parcel.readString();
        this.isReviewed = ReviewdType.valueOf(parcel.readString());
        this.photoUrl = parcel.readString();
        this.photoStyleId = parcel.readInt();
        this.likeCount = parcel.readInt();
        this.commentCount = parcel.readInt();
        this.photoBodypartId = parcel.readInt();
        this.photoThemeId = parcel.readInt();
        this.photoUserName = parcel.readString();
        this.photoUserId = parcel.readString();
        this.photoUserPhoto = parcel.readString();
        this.isMaster = parcel.readByte() != 0;
        this.isCommented = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(id);
        dest.writeLong(this.timestamp);
        dest.writeString(this.description);
        // Requires isReviewed to be non-null; the reader restores it with valueOf.
        dest.writeString(this.isReviewed.name());
        dest.writeString(this.photoUrl);
        dest.writeInt(this.photoStyleId);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.photoBodypartId);
        dest.writeInt(this.photoThemeId);
        dest.writeString(this.photoUserName);
        dest.writeString(this.photoUserId);
        dest.writeString(this.photoUserPhoto);
        // Booleans travel as single bytes, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.isMaster ? 1 : 0));
        dest.writeByte((byte) (this.isCommented ? 1 : 0));
    }

    /**
     * Column contract for the post table: each annotated constant is a column name with its column
     * type, and CONTENT_URI is the table's provider address.
     */
    public interface Db extends ProviGenBaseContract {
        @Column(value = Column.Type.TEXT)
        public static String mongoId = "mongoId";
        @Column(value = Column.Type.TEXT)
        public static String photoUrl = "photoUrl";
        @Column(value = Column.Type.INTEGER)
        public static String photoStyleId = "photoStyleId";
        @Column(value = Column.Type.INTEGER)
        public static String photoBodypartId = "photoBodypartId";
        @Column(value = Column.Type.INTEGER)
        public static String photoThemeId = "photoThemeId";
        @Column(value = Column.Type.TEXT)
        public static String photoUserName = "photoUserName";
        @Column(value = Column.Type.TEXT)
        public static String photoUserId = "photoUserId";
        @Column(value = Column.Type.TEXT)
        public static String photoUserPhoto = "photoUserPhoto";
        /**
         * The stored names is_master, is_commented and is_review differ from their Java constant
         * names, so queries must use these constants rather than field names.
         */
        @Column(value = Column.Type.INTEGER)
        public static String isMaster = "is_master";
        @Column(value = Column.Type.INTEGER)
        public static String isCommented = "is_commented";
        @Column(value = Column.Type.INTEGER)
        public static String timestamp = "timestamp";
        @Column(value = Column.Type.TEXT)
        public static String isReview = "is_review";
        @Column(value = Column.Type.INTEGER)
        public static String likeCount = "likeCount";
        @Column(value = Column.Type.INTEGER)
        public static String commentCount = "commentCount";
        /**
         * Columns a query must return for fromCursor to succeed: every column it reads, plus _id.
         * is_like is not included, so the like flag needs a joined query.
         */
        String[] projection = new String[]{"_id", mongoId, isMaster, isCommented, timestamp, photoUrl, photoStyleId, photoBodypartId, photoThemeId, photoUserName, photoUserId, photoUserPhoto, isReview, likeCount, commentCount};

        @ContentUri
        Uri CONTENT_URI = Uri.parse("content://vktattoo.example/post");
    }
}
