package com.lannedor.vktattoo;

import android.app.Application;

import com.lannedor.vktattoo.util.MorphiaHelper;
import com.parse.Parse;
import com.parse.ParseTwitterUtils;

import timber.log.Timber;

/**
 * Sets up logging, Parse and the database URL. The keys are placeholders: calls that reach
 * Parse or Twitter fail and are caught where the app makes them.
 */
public class VkTattooApplication extends Application {
    private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * How many interstitial ads PhotoActivity has asked for in this process.
     */
    private static int activityCount;

    /**
     * Trees are static in Timber; a second Application in one process (tests) plants none.
     */
    private static boolean treePlanted;

    /**
     * Synchronized together with incrementActivityCount, so counts from different threads are not
     * lost.
     */
    public static synchronized int getActivityCount() {
        return activityCount;
    }

    public static synchronized void incrementActivityCount() {
        activityCount++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!treePlanted) {
            treePlanted = true;
            Timber.plant(new Timber.DebugTree());
        }
        // Each initializer is caught on its own, so a Parse failure still lets Twitter and the
        // database be set up.
        try {
            Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_KEY);
        } catch (Exception e) {
            Timber.e(e, "Parse initialize error");
        }
        try {
            ParseTwitterUtils.initialize(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        } catch (Exception e) {
            Timber.e(e, "ParseTwitterUtils initialize error");
        }
        // The stored db_url setting wins over the R.string.db_url default on every use.
        MorphiaHelper.getInstance().init(this);
    }
}
