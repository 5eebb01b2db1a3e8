package com.lannedor.vktattoo.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lannedor.vktattoo.data.LoginType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

import java.io.IOException;

import timber.log.Timber;

/**
 * Asks whether the signed-in user should be offered to join the app's community. For VK it asks
 * groups.isMember with the stored token; for the other networks the answer is always yes.
 */
public class NeedToJoinToGroup {
    /**
     * The app's VK community, a placeholder like the app id.
     */
    static final String VK_GROUP_ID = "YOUR_VK_GROUP_ID";

    public interface Callback {
        /**
         * Runs on the main thread.
         */
        void onResult(boolean need);
    }

    /**
     * The callback is always posted to the main thread, never called directly, even on the non-VK
     * path, so it never runs inside this call.
     */
    public static void checkNeedToJoin(Context context, final Callback callback, LoginType type) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (type != LoginType.VK) {
            deliver(handler, callback, true);
            return;
        }
        // Read on the caller's thread before the worker starts.
        final String token = SettingsManager.getToken(context);
        final String userId = SettingsManager.getUserId(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as true so that any failure below ends in offering to join.
                boolean need = true;
                try {
                    String url = VKDatabaseHelper.getApiUrl() + "groups.isMember?group_id=" + Uri.encode(VK_GROUP_ID)
                            + "&user_id=" + Uri.encode(userId) + "&access_token=" + Uri.encode(token);
                    // A member (response 1) needs no offer.
                    need = !isPositive(executeRequest(url));
                } catch (Exception e) {
                    // Unknown membership: offer to join.
                    Timber.e(e, "groups.isMember error");
                }
                deliver(handler, callback, need);
            }
        }, "groups.isMember").start();
    }

    private static void deliver(Handler handler, final Callback callback, final boolean need) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(need);
            }
        });
    }

    /**
     * Blocks on the network, so it must not run on the main thread. A new OkHttpClient is made for
     * each call.
     */
    static JSONObject executeRequest(String url) throws IOException, org.json.JSONException {
        Request request = new Request.Builder().url(url).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return new JSONObject(body);
    }

    /**
     * True when "response" is 1 (VK's answer to groups.isMember and groups.join).
     */
    static boolean isPositive(JSONObject json) {
        // optInt gives 0 when "response" is missing or not a number, so an error answer reads as
        // not positive.
        return json.optInt("response") == 1;
    }
}
