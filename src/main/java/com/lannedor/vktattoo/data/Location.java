package com.lannedor.vktattoo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GeoJSON point embedded in User: coordinates are [longitude, latitude].
 */
public class Location implements Parcelable {
    /**
     * Defaults to Point; the parcel carries the field, so a copy keeps the stored value.
     */
    String type = "Point";
    double[] coordinates;

    /**
     * For Morphia.
     */
    public Location() {
    }

    public Location(double[] coordinates) {
        this.coordinates = coordinates;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Reads type, then coordinates, matching writeToParcel. A null array written there comes back
     * as null from createDoubleArray.
     */
    Location(Parcel parcel) {
        this.type = parcel.readString();
        this.coordinates = parcel.createDoubleArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeDoubleArray(coordinates);
    }
}
