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

/**
 * Gets one location fix through Google Play services and posts it as a GPSChangeEvent.
 */
public class GPSLocationService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    GoogleApiClient apiClient;
    private FusedLocationProviderApi locationApi = LocationServices.b;

    public GPSLocationService() {
        super(GPSLocationService.class.getName());
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, GPSLocationService.class);
    }

    /**
     * Disconnects after the first update so only one fix is delivered.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            postLocation(location);
            if (apiClient.j()) {
                apiClient.g();
            }
        }
    };

    private void postLocation(Location location) {
        GPSChangeEvent event = new GPSChangeEvent(true);
        if (location != null) {
            // Stored as longitude first, then latitude.
            event.setLocation(new com.lannedor.vktattoo.data.Location(new double[]{location.getLongitude(), location.getLatitude()}));
        }
        EventBus.a().c(event);
    }

    @Override
    public void onConnectionSuspended(int i) {
        EventBus.a().c(new GPSChangeEvent(false));
        // Posts a disabled event and then an enabled one without location.
        postLocation(null);
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            Location location = locationApi.a(apiClient);
            // With no last known location, requests a single update on a 5 s interval with a 1 s
            // fastest interval.
            if (location == null) {
                LocationRequest request = LocationRequest.a();
                request.a(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                request.a(5000L);
                request.b(1000L);
                request.b(1);
                locationApi.a(apiClient, request, locationListener);
            } else if (apiClient.i()) {
                apiClient.g();
            }
            // Posted even when null, so listeners always get a reply.
            postLocation(location);
        } catch (Exception e) {
            Timber.a(e, "GPSLocationService->onConnected");
            EventBus.a().c(new GPSChangeEvent(false));
            if (apiClient.i()) {
                apiClient.g();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EventBus.a().c(new GPSChangeEvent(false));
        postLocation(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Does nothing when Play services are unavailable.
        if (GooglePlayServicesUtil.a(this) == ConnectionResult.SUCCESS) {
            apiClient = new GoogleApiClient.Builder(this)
                    .a(LocationServices.a)
                    .a((GoogleApiClient.ConnectionCallbacks) this).
                            a((GoogleApiClient.OnConnectionFailedListener) this).b();
            if (apiClient != null) apiClient.e();
        }
    }
}
