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
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()
                        || (location.getTime() == best.getTime() && location.getAccuracy() < best.getAccuracy()))) {
                    best = location;
                }
            } catch (SecurityException e) {
                Timber.w(e, "No permission for %s", provider);
            }
        }
        return best;
    }

    /**
     * Asks an enabled provider (network first for balanced power, else GPS, else any) for
     * request.numUpdates fixes, each handed to listener on the main looper.
     */
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = client.getLocationManager();
        if (manager == null) {
            return;
        }
        List<String> enabled = manager.getProviders(true);
        String first = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = first.equals(LocationManager.GPS_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = enabled.contains(first) ? first : enabled.contains(second) ? second
                : enabled.isEmpty() ? null : enabled.get(0);
        if (provider == null) {
            Timber.w("No enabled location provider");
            return;
        }
        android.location.LocationListener bridge = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= request.numUpdates) {
                    return;
                }
                delivered++;
                if (delivered >= request.numUpdates) {
                    manager.removeUpdates(this);
                    client.removeLocationRequest(this);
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
        };
        try {
            client.addLocationRequest(bridge);
            manager.requestLocationUpdates(provider, Math.max(request.fastestInterval, 0L), 0f, bridge,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            client.removeLocationRequest(bridge);
            Timber.w(e, "No permission for %s", provider);
        }
    }
}
