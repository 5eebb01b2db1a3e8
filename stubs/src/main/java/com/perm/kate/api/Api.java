// Stand-in for Kate's VK API client, com.perm.kate.api.Api (the library is not served anywhere
// reachable): calls the VK API's users.get over HTTP. The API's address is the system property
// vk.api.url (default https://api.vk.com/method/), so runs can point it at a local stand-in server.
package com.perm.kate.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class Api {
    private final String accessToken;

    public Api(String accessToken, String appId) {
        this.accessToken = accessToken;
    }

    /**
     * The profiles (with photo_big) of the given user ids; the other parameters are not used here.
     */
    public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
                                       String name_case, String captcha_key, String captcha_sid)
            throws IOException, JSONException {
        StringBuilder ids = new StringBuilder();
        for (Long uid : uids) {
            ids.append(ids.length() == 0 ? "" : ",").append(uid);
        }
        String url = System.getProperty("vk.api.url", "https://api.vk.com/method/") + "users.get?user_ids=" + ids
                + "&fields=photo_big&v=5.131&access_token=" + URLEncoder.encode(accessToken, "UTF-8");
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // An error reply has no response key, so this throws JSONException; Kate's client throws
        // KException instead.
        JSONArray response = new JSONObject(body.toString("UTF-8")).getJSONArray("response");
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < response.length(); i++) {
            users.add(User.parse(response.getJSONObject(i)));
        }
        return users;
    }
}
