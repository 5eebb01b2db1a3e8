/*
 * Joins the app's community for the given login type and reports the outcome through Callback,
 * always by posting to the main looper. For a type other than LoginType.VK it only opens a fixed
 * web page and counts a started activity as success. For LoginType.VK it calls groups.join on a
 * background thread with the stored token. Only a response that NeedToJoinToGroup.isPositive
 * accepts counts as success, and any exception turns into the default error text.
 */
package com.lannedor.vktattoo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.LoginType;

import timber.log.Timber;

/**
 * Joins the app's community: for VK through groups.join with the stored token; for the other
 * networks by opening the community's page. Callbacks run on the main thread.
 */
public class JoinToGroup {
    static final String FACEBOOK_PAGE = "https://www.facebook.com/tattoocatalog";
    static final String TWITTER_PAGE = "https://twitter.com/YOUR_TWITTER_ACCOUNT";
    static final String INSTAGRAM_PAGE = "https://instagram.com/YOUR_INSTAGRAM_ACCOUNT";

    public interface Callback {
        void onJoined();

        void onError(String error);
    }

    public static void joinGroup(final Activity activity, final Callback callback, LoginType type) {
        // The handler is bound to the main looper, not the caller's, so callbacks reach the main
        // thread wherever joinGroup is called from.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (type != LoginType.VK) {
            // Any non-VK type that is neither Facebook nor Twitter falls through to
            // INSTAGRAM_PAGE.
            String page = type == LoginType.Facebook ? FACEBOOK_PAGE
                    : type == LoginType.Twitter ? TWITTER_PAGE : INSTAGRAM_PAGE;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                // Success means only that a page was opened. The callback is still posted, so it
                // never runs before joinGroup returns.
                deliver(handler, callback, null);
            } catch (ActivityNotFoundException e) {
                Timber.e(e, "No browser for %s", page);
                deliver(handler, callback, activity.getString(R.string.join_group_error));
            }
            return;
        }
        // The token and the error text are read on the calling thread, so the worker thread
        // touches nothing of the activity.
        final String token = SettingsManager.getToken(activity);
        final String defaultError = activity.getString(R.string.join_group_error);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The error starts as the default and is cleared only on a positive reply, so a
                // negative reply and an exception end the same way.
                String error = defaultError;
                try {
                    String url = VKDatabaseHelper.getApiUrl() + "groups.join?group_id="
                            + Uri.encode(NeedToJoinToGroup.VK_GROUP_ID)
                            + "&access_token=" + Uri.encode(token);
                    if (NeedToJoinToGroup.isPositive(NeedToJoinToGroup.executeRequest(url))) {
                        error = null;
                    }
                } catch (Exception e) {
                    Timber.e(e, "groups.join error");
                }
                deliver(handler, callback, error);
            }
        }, "groups.join").start();
    }

    /**
     * A null error means joined.
     */
    private static void deliver(Handler handler, final Callback callback, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null means success, so a non-null error string is the only way onError is
                // reached.
                if (error == null) {
                    callback.onJoined();
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
