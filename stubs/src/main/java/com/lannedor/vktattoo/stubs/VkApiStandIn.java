// Stand-in for the VK API server (VK is an outside service): a local HTTP server on 127.0.0.1
// that answers the methods the app calls from the data file vk-standin.json, and serves the
// photos it lists as small PNGs.
//   GET {url}/method/users.get?user_ids=1,2            {"response":[{id,first_name,last_name,photo_big}]}
//   GET {url}/method/database.getCountries?code=RU,UA  {"response":[{id,title,code}]}
//   GET {url}/method/database.getCountriesById?country_ids=1,2
//   GET {url}/method/database.getCities?country_id=1&q=mo   {"response":[{id,title,region?}]}
//   GET {url}/method/database.getCitiesById?city_ids=1,2
//   GET {url}/method/photos.get?owner_id=..&album_id=..  {"response":{"count":n,"items":[{id,photo_604}]}}
//   GET {url}/method/groups.isMember?group_id=..&user_id=..  {"response":1|0}
//   GET {url}/method/groups.join?group_id=..&access_token=.. {"response":1}, remembered until stop
//   GET {url}/photo/<name>.png
// Errors answer {"error":{"error_code":n,"error_msg":"..."}}.
package com.lannedor.vktattoo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VkApiStandIn {
    private final JSONObject data;
    private final Map<String, Set<Long>> groupMembers = new HashMap<String, Set<Long>>();
    private HttpServer server;

    public VkApiStandIn() throws IOException {
        try {
            // The data is fixed: users, countries, cities, albums and groups all come from the
            // bundled vk-standin.json resource, not from VK, and only group membership, copied
            // here into sets, can change while the server runs.
            data = new JSONObject(new String(readAll(VkApiStandIn.class.getResourceAsStream("/vk-standin.json")),
                    StandardCharsets.UTF_8));
            JSONArray groups = data.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                Set<Long> members = new LinkedHashSet<Long>();
                JSONArray ids = group.getJSONArray("members");
                for (int j = 0; j < ids.length(); j++) {
                    members.add(ids.getLong(j));
                }
                groupMembers.put(group.getString("id"), members);
            }
        } catch (JSONException e) {
            throw new IOException("bad vk-standin.json", e);
        }
    }

    /**
     * Starts on a free port of 127.0.0.1 and returns the server's address, e.g.
     * http://127.0.0.1:40123 (the VK API's /method/ lies under it).
     */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject answer;
                try {
                    String method = exchange.getRequestURI().getPath().substring("/method/".length());
                    answer = call(method, params(exchange));
                } catch (JSONException e) {
                    answer = error(1, "Unknown error occurred: " + e.getMessage());
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/photo/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/photo/".length());
                // Unlike VK, which serves the real image, every photo is a 64x64 solid PNG whose
                // colour is the low 24 bits of the name's hashCode, so the same name always gets
                // the same colour.
                send(exchange, 200, "image/png", SolidPng.create(64, 64, name.hashCode() & 0xffffff));
            }
        });
        server.start();
        return getUrl();
    }

    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized JSONObject call(String method, Map<String, String> params) throws JSONException {
        if ("users.get".equals(method)) {
            JSONArray result = new JSONArray();
            for (String id : list(params.get("user_ids"))) {
                JSONObject user = find("users", "id", id);
                if (user != null) {
                    // The fields parameter is ignored and photo_big is always included;
                    // access_token is not checked for this method.
                    result.put(new JSONObject().put("id", user.getLong("id"))
                            .put("first_name", user.getString("first_name"))
                            .put("last_name", user.getString("last_name"))
                            .put("photo_big", photoUrl(user.getString("photo"))));
                }
            }
            return response(result);
        } else if ("database.getCountries".equals(method)) {
            List<String> codes = list(params.get("code"));
            JSONArray result = new JSONArray();
            JSONArray countries = data.getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                if (codes.isEmpty() || codes.contains(country.getString("code").toUpperCase(Locale.ROOT))) {
                    result.put(country);
                }
            }
            return response(result);
        } else if ("database.getCountriesById".equals(method)) {
            return response(byIds("countries", params.get("country_ids")));
        } else if ("database.getCities".equals(method)) {
            long countryId = Long.parseLong(params.get("country_id"));
            String q = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT) : "";
            JSONArray result = new JSONArray();
            JSONArray cities = data.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.getLong("country_id") == countryId && city.getString("title").toLowerCase(Locale.ROOT).startsWith(q)) {
                    result.put(city);
                }
            }
            return response(result);
        } else if ("database.getCitiesById".equals(method)) {
            return response(byIds("cities", params.get("city_ids")));
        } else if ("photos.get".equals(method)) {
            long ownerId = Long.parseLong(params.get("owner_id"));
            long albumId = Long.parseLong(params.get("album_id"));
            JSONArray items = new JSONArray();
            JSONArray albums = data.getJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                if (album.getLong("owner_id") == ownerId && album.getLong("album_id") == albumId) {
                    JSONArray photos = album.getJSONArray("photos");
                    for (int j = 0; j < photos.length(); j++) {
                        String url = photoUrl(photos.getString(j));
                        // Photo ids here are just positions 1..n within the album, and count is
                        // the number of items returned: offset and count parameters are ignored,
                        // so there is no paging as in VK.
                        items.put(new JSONObject().put("id", j + 1).put("photo_604", url));
                    }
                }
            }
            return response(new JSONObject().put("count", items.length()).put("items", items));
        } else if ("groups.isMember".equals(method)) {
            Set<Long> members = groupMembers.get(params.get("group_id"));
            return response(members.contains(Long.valueOf(params.get("user_id"))) ? 1 : 0);
        } else if ("groups.join".equals(method)) {
            JSONObject user = find("users", "token", params.get("access_token"));
            if (user == null) {
                return error(5, "User authorization failed: invalid access_token");
            }
            // A join is kept only in this object's memory; the token is the only check, and any
            // token found on a user row counts as signed in as that user.
            groupMembers.get(params.get("group_id")).add(user.getLong("id"));
            return response(1);
        }
        return error(3, "Unknown method passed");
    }

    private JSONArray byIds(String table, String ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : list(ids)) {
            JSONObject row = find(table, "id", id);
            if (row != null) {
                result.put(row);
            }
        }
        return result;
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private String photoUrl(String name) {
        return getUrl() + "/photo/" + name + ".png";
    }

    /**
     * A comma list without empty entries ("1,2," gives 1 and 2), upper-cased letters for codes.
     */
    private static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        return items;
    }

    private static JSONObject response(Object value) throws JSONException {
        return new JSONObject().put("response", value);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query's name=value pairs, decoded.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Parameters are taken from the query string only; a POST form body, which VK also
        // accepts, is not read.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
