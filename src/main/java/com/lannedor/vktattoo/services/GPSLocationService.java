/*
 * Gets one device location through Google Play services' fused location API and posts it as a
 * GPSChangeEvent. onHandleIntent only builds and connects the client, and results arrive later
 * through this object's callbacks. On connect, a known last location is posted at once. Without
 * one, a single-update request is made and a location-less enabled event is posted first. Failure
 * or suspension posts a disabled event followed by an enabled event with no location.
 */
package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lannedor.vktattoo.events.GPSChangeEvent;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class GPSLocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set in onHandleIntent and read by the callbacks and the listener.
     */
    GoogleApiClient apiClient;
    private FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;

    public GPSLocationService() {
        super(GPSLocationService.class.getName());
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GPSLocationService.class);
    }

    /**
     * Receives the single update requested in onConnected and posts it.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            postLocation(location);
            // The client is disconnected here only while it is still connecting; a connected
            // client is left as it is.
            if (apiClient.isConnecting()) {
                apiClient.disconnect();
            }
        }
    };

    /**
     * Always posts an enabled event and attaches a location only when one is given. The pair is
     * stored longitude first: latitude 55.75 and longitude 37.62 become {37.62, 55.75}.
     */
    private void postLocation(Location location) {
        GPSChangeEvent event = new GPSChangeEvent(true);
        if (location != null) {
            event.setLocation(new com.lannedor.vktattoo.data.Location(new double[]{location.getLongitude(), location.getLatitude()}));
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public void onConnectionSuspended(int i) {
        EventBus.getDefault().post(new GPSChangeEvent(false));
        postLocation(null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Returns null when no location is cached yet, which leads to the request below.
            Location location = locationApi.getLastLocation(apiClient);
            if (location == null) {
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                // Updates may come every 5 seconds and no faster than every second, but
                // setNumUpdates(1) ends the request after the first one.
                request.setInterval(5000L);
                request.setFastestInterval(1000L);
                request.setNumUpdates(1);
                locationApi.requestLocationUpdates(apiClient, request, locationListener);
            } else if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            // Posted in both branches, so when the location is null this sends an enabled event
            // without a location before the requested update arrives.
            postLocation(location);
        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing,
            // posts a disabled event and disconnects the client.
            Timber.e(e, "GPSLocationService->onConnected");
            EventBus.getDefault().post(new GPSChangeEvent(false));
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EventBus.getDefault().post(new GPSChangeEvent(false));
        postLocation(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without Play services available no client is built and no event is posted at all.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this).
                            addOnConnectionFailedListener(this).build();
            // connect returns at once, and the outcome arrives through onConnected or
            // onConnectionFailed.
            if (apiClient != null) apiClient.connect();
        }
    }
}
