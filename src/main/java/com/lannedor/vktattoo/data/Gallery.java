/*
 * Holds a titled set of albums with a drawable cover id and a subtitle that Category.addGallery
 * sets later. Instances can be passed through a Parcel.
 */
package com.lannedor.vktattoo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Gallery implements Parcelable{
    private String title;
    private String subtitle;
    private List<Album> albums;
    /**
     * -1 marks a missing cover; getCoverResId also reports -1 while albums is null.
     */
    private int coverResId = -1;

    public Gallery(String title, Album album, int drawableResId) {
        this.title = title;
        this.coverResId = drawableResId;
        addAlbum(album);
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list, so addAlbum on a gallery built here
     * throws UnsupportedOperationException, and writes to the array show through the list. A null
     * array throws NullPointerException.
     */
    public Gallery(String title, Album[] albums, int drawableResId){
        this.title = title;
        this.coverResId = drawableResId;
        this.albums = Arrays.asList(albums);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Creates the list the first time it is needed, for the single-Album constructor. Appends
     * duplicates and null without any check.
     */
    public void addAlbum(Album album){
        if(albums == null){
            albums = new ArrayList<Album>();
        }
        albums.add(album);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCoverResId() {
        return albums == null ? -1 : coverResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: title, subtitle, albums, coverResId.
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeList(albums);
        dest.writeInt(coverResId);
    }

    protected Gallery(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        // After unparcelling, albums is always a growable ArrayList, even when the sending gallery
        // held a fixed-size view over an array.
        albums = new ArrayList<Album>();
        in.readList(albums, Album.class.getClassLoader());
        coverResId = in.readInt();
    }

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        @Override
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        @Override
        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };
}
