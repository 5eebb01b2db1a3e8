package com.lannedor.vktattoo.ads;

import android.app.Activity;

import timber.log.Timber;

/**
 * Stands in for the ad service's banner: the ad SDK is not part of this build, so setup only
 * logs and shows nothing.
 */
public class BannerController {

    /**
     * Does not touch the activity's views; only its class name is logged.
     */
    public static void setup(Activity activity) {
        Timber.d("Banner ads are not available; no banner for %s", activity.getClass().getSimpleName());
    }
}
