/*
 * Finds a profile photo URL for the signed-in user by asking the network recorded as the login
 * type. VK is queried through the Kate API, Twitter through a signed REST call, and Facebook
 * through the Graph API. All three lookups block on the network, so getUserPhoto must run off the
 * main thread. fetchUserPhoto does that through an AsyncTask and passes the result, which may be
 * null, to a Callback on the main thread.
 */
package com.lannedor.vktattoo.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.lannedor.vktattoo.data.LoginType;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.perm.kate.api.Api;
import com.perm.kate.api.User;

import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class UserPhotoUtils {

    /**
     * Returns null for a null login type or any type other than the three handled cases. Each
     * provider method also returns null on failure.
     */
    public static String getUserPhoto(Context context) {
        String photoUrl = null;
        LoginType type = SettingsManager.getLoginType(context);
        if (type != null) {
            switch (type){
                case Facebook:{
                    photoUrl = getFacebookUserPhoto(context);
                    break;
                }
                case VK:{
                    photoUrl = getVkUserPhoto(context);
                    break;
                }
                case Twitter:{
                    photoUrl = getTwitterUserPhoto(context);
                    break;
                }
            }
        }
        return photoUrl;
    }

    private static String getVkUserPhoto(Context context) {
        String photo = null;
        try {
            String accessToken = SettingsManager.getToken(context);
            String appId = "YOUR_VK_APP_ID";
            Api api = new Api(accessToken, appId);
            // Long.decode parses the stored user id, and the first profile returned is taken as
            // the user. A missing id or an empty list throws, and the catch below handles it.
            List<User> users = api.getProfiles(Arrays.asList(Long.decode(SettingsManager.getUserId(context))), null, null, null, null ,null);
            User user = users.get(0);
            // As a side effect, the VK full name is saved, but only when no name is stored yet.
            if (SettingsManager.getName(context) == null) {
                SettingsManager.setName(context, user.first_name + " " + user.last_name);
            }
            photo = user.photo_big;
        } catch (Exception ex) {
            Timber.e(ex, "Can't load Vk user photo");
        }
        return photo;
    }

    private static String getTwitterUserPhoto(Context context) {
        String photoUrl = null;
        try {
            // The stored name is sent as the Twitter screen name, so the lookup depends on the
            // name saved at login.
            String url = String.format("https://api.twitter.com/1.1/users/show.json?screen_name=%s", SettingsManager.getName(context));
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // Signs the request with the Twitter credentials held by ParseTwitterUtils.
            ParseTwitterUtils.getTwitter().signRequest(httpGet);

            HttpResponse response = client.execute(httpGet);
            // Only status 200 yields a URL; any other status leaves null without logging.
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK: {
                    HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        String retSrc = EntityUtils.toString(httpEntity);
                        JSONObject jsonObject = new JSONObject(retSrc);
                        // Removing "_normal" from the URL, so ".../abc_normal.jpg" becomes
                        // ".../abc.jpg".
                        photoUrl = jsonObject.getString("profile_image_url").replace("_normal", "");
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.e(e, "Can't load Twitter user photo");
        }
        return photoUrl;
    }

    private static String getFacebookUserPhoto(Context context) {
        String photoUrl = null;
        Bundle params = new Bundle();
        // redirect=false makes the Graph API return JSON with data.url instead of redirecting to
        // the image. The height and width ask for a 200 by 200 picture.
        params.putBoolean("redirect", false);
        params.putString("height", "200");
        params.putString("type", "normal");
        params.putString("width", "200");
        Request pictureRequest = new Request(ParseFacebookUtils.getSession(),
                "/me/picture",
                params,
                HttpMethod.GET);
        // executeAndWait blocks the calling thread until the Graph response arrives.
        Response response = pictureRequest.executeAndWait();
        GraphObject graphObject = response.getGraphObject();
        if (graphObject != null) {
            try {
                JSONObject object = graphObject.getInnerJSONObject();
                JSONObject data = object.getJSONObject("data");
                photoUrl = data.getString("url");
            } catch (Exception e) {
                Timber.e(e, "Can't load Facebook user photo");
            }
        }
        return photoUrl;
    }

    public static void fetchUserPhoto(Context context, Callback callback) {
        new GetUserPhotoTask(context, callback).execute();
    }

    public interface Callback {
        public void onPhotoLoaded(String photoUrl);
    }

    /**
     * getUserPhoto runs in doInBackground, and onPostExecute runs on the main thread, so the
     * callback can update views. The task holds the Context for its whole lifetime.
     */
    static class GetUserPhotoTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private Callback callback;

        public GetUserPhotoTask(Context context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            return UserPhotoUtils.getUserPhoto(context);
        }

        @Override
        protected void onPostExecute(String photoUrl) {
            if (callback != null) {
                callback.onPhotoLoaded(photoUrl);
            }
        }
    }
}
