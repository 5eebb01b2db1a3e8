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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class Api {
    private final String accessToken;
    private final String appId;

    public Api(String accessToken, String appId) {
        this.accessToken = accessToken;
        this.appId = appId;
    }

    /**
     * The profiles of the given user ids and screen names; fields defaults to photo_big.
     */
    public ArrayList<User> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
                                       String name_case, String captcha_key, String captcha_sid)
            throws IOException, JSONException {
        StringBuilder ids = new StringBuilder();
        if (uids != null) {
            for (Long uid : uids) {
                ids.append(ids.length() == 0 ? "" : ",").append(uid);
            }
        }
        if (domains != null) {
            for (String domain : domains) {
                ids.append(ids.length() == 0 ? "" : ",").append(domain);
            }
        }
        StringBuilder query = new StringBuilder("user_ids=").append(encode(ids.toString()))
                .append("&fields=").append(encode(fields == null ? "photo_big" : fields));
        if (name_case != null) {
            query.append("&name_case=").append(encode(name_case));
        }
        if (captcha_key != null && captcha_sid != null) {
            query.append("&captcha_key=").append(encode(captcha_key)).append("&captcha_sid=").append(encode(captcha_sid));
        }
        JSONArray response = new JSONObject(get("users.get", query.toString())).getJSONArray("response");
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < response.length(); i++) {
            users.add(User.parse(response.getJSONObject(i)));
        }
        return users;
    }

    /**
     * GETs {base}{method}?{query}&access_token=..&v=5.131 and returns the body; an API error
     * object becomes an IOException with VK's message.
     */
    private String get(String method, String query) throws IOException, JSONException {
        String base = System.getProperty("vk.api.url", "https://api.vk.com/method/");
        StringBuilder url = new StringBuilder(base).append(method).append('?').append(query)
                .append("&v=5.131");
        if (accessToken != null) {
            url.append("&access_token=").append(encode(accessToken));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + method);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            String text = body.toString("UTF-8");
            JSONObject error = new JSONObject(text).optJSONObject("error");
            if (error != null) {
                throw new IOException(method + ": " + error.optInt("error_code") + " " + error.optString("error_msg"));
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
