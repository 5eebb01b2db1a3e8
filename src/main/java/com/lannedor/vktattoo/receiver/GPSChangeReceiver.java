/*
 * On any broadcast it receives, checks whether the GPS location provider is enabled and starts
 * GPSLocationService if so; when GPS is off it does nothing.
 */
package com.lannedor.vktattoo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.lannedor.vktattoo.services.GPSLocationService;

public class GPSChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isGPSEnable = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
        if (isGPSEnable) {
            context.startService(GPSLocationService.createIntent(context));
        }
    }
}
