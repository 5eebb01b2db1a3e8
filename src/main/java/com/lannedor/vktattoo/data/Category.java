/*
 * Groups galleries under a display name and stamps each gallery added with the category's current
 * subtitle; a Parcel holding name, subtitle and a gallery list, in that order, can also rebuild
 * one.
 */
package com.lannedor.vktattoo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private String name;
    private List<Gallery> galleries;
    private String subtitle;

    public Category(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The subtitle is copied at add time, so a later setSubtitle does not reach galleries already
     * added. The galleries list stays null until the first add, so getGalleries returns null for a
     * category with no galleries.
     */
    public void addGallery(Gallery gallery) {
        if (galleries == null) {
            galleries = new ArrayList<Gallery>();
        }
        gallery.setSubtitle(subtitle);
        galleries.add(gallery);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }

    protected Category(Parcel in) {
        name = in.readString();
        subtitle = in.readString();
        galleries = new ArrayList<Gallery>();
        in.readList(galleries, Gallery.class.getClassLoader());
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
