// Stand-in for Parse's ParseFacebookUtils v3 API (not served anywhere reachable): there is no
// Facebook sign-in behind it, so log-in reports through the callback that none is available,
// there is never a session, and no user is ever linked.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.Collection;

import timber.log.Timber;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    /**
     * The Facebook session of the signed-in user: none here.
     */
    public static Session getSession() {
        return null;
    }

    public static boolean isLinked(ParseUser user) {
        return false;
    }

    /**
     * No Facebook account can be linked: logs and leaves the user as it is.
     */
    public static void link(ParseUser user, Activity activity) {
        Timber.w("Facebook sign-in is not available; user not linked");
    }

    /**
     * No sign-in is ever pending, so there is nothing to finish.
     */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
        Timber.d("Facebook finishAuthentication %d/%d: no sign-in pending", requestCode, resultCode);
    }

    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        // Calls back before logIn returns; Parse answers only after the Facebook sign-in ends.
        callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "no sign-in available"));
    }
}
