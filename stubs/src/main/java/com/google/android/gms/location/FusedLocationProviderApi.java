// Stand-in for Google Play services' FusedLocationProviderApi (not served anywhere reachable):
// hands on to android.location.LocationManager: the newest last known fix of the enabled
// providers, and updates from an enabled provider delivered on the main looper.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import timber.log.Timber;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = client.getLocationManager();
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Asks an enabled provider (network first, else any) for request.numUpdates fixes, each
     * handed to listener on the main looper.
     */
    public void requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = client.getLocationManager();
        List<String> enabled = manager.getProviders(true);
        if (enabled.isEmpty()) {
            Timber.w("No enabled location provider");
            return;
        }
        String provider = enabled.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : enabled.get(0);
        // Fixes always arrive on the main looper, unlike Play services, which uses the calling
        // thread's looper.
        manager.requestLocationUpdates(provider, request.fastestInterval, 0f, new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= request.numUpdates) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
