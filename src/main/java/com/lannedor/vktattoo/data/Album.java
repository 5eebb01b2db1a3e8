package com.lannedor.vktattoo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VK photo album, named by its owner id and album id (photos.get's owner_id and album_id).
 */
public class Album implements Parcelable {
    private long ownerId;
    private long albumId;

    public Album(long ownerId, long albumId) {
        this.ownerId = ownerId;
        this.albumId = albumId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            // Reads ownerId, then albumId, the order writeToParcel writes them. Swapping either
            // side would mix up the two ids.
            return new Album(in.readLong(), in.readLong());
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(ownerId);
        dest.writeLong(albumId);
    }
}
