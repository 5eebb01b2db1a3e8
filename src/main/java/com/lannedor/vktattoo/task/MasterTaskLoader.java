package com.lannedor.vktattoo.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.util.MorphiaHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Loads the masters from MongoDB, nearest first when a location is given; masters without a
 * location come last. A failed load gives an empty list.
 */
public class MasterTaskLoader extends AsyncTaskLoader<List<User>> {
    private final Location location;
    private List<User> masters;

    public MasterTaskLoader(Context context, Location location) {
        super(context);
        this.location = location;
    }

    @Override
    public List<User> loadInBackground() {
        try {
            List<User> users = MorphiaHelper.getInstance().getDatastore().createQuery(User.class)
                    .field("isMaster").equal(true)
                    .asList();
            // Without a location, the masters keep the order MongoDB returns.
            final double[] here = coordinates(location);
            if (here != null) {
                Collections.sort(users, new Comparator<User>() {
                    @Override
                    public int compare(User a, User b) {
                        // Masters without coordinates get infinity and sort last. Double.compare
                        // ties equal infinities, and Collections.sort is stable, so they keep
                        // their order.
                        return Double.compare(distance(here, coordinates(a.getLocation())),
                                distance(here, coordinates(b.getLocation())));
                    }
                });
            }
            return users;
        } catch (Exception e) {
            Timber.e(e, "MasterTaskLoader error");
            return new ArrayList<User>();
        }
    }

    private static double[] coordinates(Location location) {
        return location == null ? null : location.getCoordinates();
    }

    /**
     * Great-circle distance in km between two [longitude, latitude] points; infinite when the
     * second is unknown.
     */
    static double distance(double[] from, double[] to) {
        if (to == null) return Double.POSITIVE_INFINITY;
        // Coordinates are in GeoJSON order: index 1 is latitude, index 0 longitude.
        double lat1 = Math.toRadians(from[1]);
        double lat2 = Math.toRadians(to[1]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to[0] - from[0]);
        // h is the haversine of the central angle between the two points.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371 km is the mean Earth radius; min(1, ...) keeps asin defined when rounding pushes
        // sqrt(h) past 1. Example: from [0, 0] to [0, 1] gives about 111.2 km.
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    @Override
    public void deliverResult(List<User> data) {
        // Same caching as MasterProfileTask: results after a reset are dropped.
        if (isReset()) return;
        masters = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (masters != null) {
            deliverResult(masters);
        }
        // Queries again when content changed, or when nothing is cached.
        if (takeContentChanged() || masters == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        masters = null;
    }
}
