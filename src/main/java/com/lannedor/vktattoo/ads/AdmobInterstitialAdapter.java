package com.lannedor.vktattoo.ads;

import android.app.Activity;

import timber.log.Timber;

/**
 * Stands in for the ad service's interstitial: the ad SDK is not part of this build, so loadAd
 * only logs and shows nothing.
 */
public class AdmobInterstitialAdapter {
    /**
     * Kept only to name the screen in the log line.
     */
    private final Activity activity;

    public AdmobInterstitialAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Has no effect beyond one debug log line per call.
     */
    public void loadAd() {
        Timber.d("Interstitial ads are not available; no ad for %s", activity.getClass().getSimpleName());
    }
}
