// Stand-in for the VK API server (VK is an outside service): a local HTTP server on 127.0.0.1
// that answers the methods the app calls from the data file vk-standin.json, and serves the
// photos it lists as small PNGs.
//   GET {url}/method/users.get?user_ids=1,2            {"response":[{id,first_name,last_name,photo_big,photo_200}]}
//   GET {url}/method/database.getCountries?code=RU,UA  {"response":[{id,title,code}]}
//   GET {url}/method/database.getCountriesById?country_ids=1,2
//   GET {url}/method/database.getCities?country_id=1&q=mo   {"response":[{id,title,region?}]}
//   GET {url}/method/database.getCitiesById?city_ids=1,2
//   GET {url}/method/photos.get?owner_id=..&album_id=..  {"response":{"count":n,"items":[{id,owner_id,album_id,photo_604,photo_1280}]}}
//   GET {url}/method/groups.isMember?group_id=..&user_id=..  {"response":1|0}
//   GET {url}/method/groups.join?group_id=..&access_token=.. {"response":1}, remembered until stop
//   GET {url}/photo/<name>.png
// Errors answer {"error":{"error_code":n,"error_msg":"..."}}. Parameters may also come as a
// form-encoded POST body.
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
        InputStream in = VkApiStandIn.class.getResourceAsStream("/vk-standin.json");
        if (in == null) {
            throw new IOException("vk-standin.json is not on the classpath");
        }
        try {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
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
            List<String> ids = list(params.containsKey("user_ids") ? params.get("user_ids") : params.get("uids"));
            if (ids.isEmpty() && tokenUser(params) != null) {
                ids.add(String.valueOf(tokenUser(params)));
            }
            for (String id : ids) {
                JSONObject user = find("users", "id", id);
                if (user != null) {
                    String photo = photoUrl(user.getString("photo"));
                    result.put(new JSONObject().put("id", user.getLong("id"))
                            .put("first_name", user.getString("first_name"))
                            .put("last_name", user.getString("last_name"))
                            .put("photo_big", photo).put("photo_200", photo));
                }
            }
            return response(result);
        } else if ("database.getCountries".equals(method)) {
            List<String> codes = list(params.get("code"));
            JSONArray result = new JSONArray();
            JSONArray countries = data.getJSONArray("countries");
            for (int i = 0; i < countries.length() && result.length() < count(params); i++) {
                JSONObject country = countries.getJSONObject(i);
                if (codes.isEmpty() || codes.contains(country.getString("code").toUpperCase(Locale.ROOT))) {
                    result.put(country);
                }
            }
            return response(result);
        } else if ("database.getCountriesById".equals(method)) {
            return response(byIds("countries", params.get("country_ids")));
        } else if ("database.getCities".equals(method)) {
            long countryId = number(params.get("country_id"));
            if (countryId <= 0) {
                return error(100, "One of the parameters specified was missing or invalid: country_id is undefined");
            }
            String q = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT) : "";
            List<JSONObject> starting = new ArrayList<JSONObject>();
            List<JSONObject> containing = new ArrayList<JSONObject>();
            JSONArray cities = data.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                String title = city.getString("title").toLowerCase(Locale.ROOT);
                if (city.getLong("country_id") == countryId) {
                    if (title.startsWith(q)) {
                        starting.add(city);
                    } else if (title.contains(q)) {
                        containing.add(city);
                    }
                }
            }
            starting.addAll(containing);
            JSONArray result = new JSONArray();
            for (int i = 0; i < starting.size() && i < count(params); i++) {
                result.put(cityItem(starting.get(i)));
            }
            return response(result);
        } else if ("database.getCitiesById".equals(method)) {
            JSONArray cities = byIds("cities", params.get("city_ids"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < cities.length(); i++) {
                result.put(cityItem(cities.getJSONObject(i)));
            }
            return response(result);
        } else if ("photos.get".equals(method)) {
            if (!params.containsKey("owner_id") || !params.containsKey("album_id")) {
                return error(100, "One of the parameters specified was missing or invalid: owner_id and album_id are required");
            }
            long ownerId = number(params.get("owner_id"));
            long albumId = number(params.get("album_id"));
            JSONArray items = new JSONArray();
            JSONArray albums = data.getJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                JSONObject album = albums.getJSONObject(i);
                if (album.getLong("owner_id") == ownerId && album.getLong("album_id") == albumId) {
                    JSONArray photos = album.getJSONArray("photos");
                    for (int j = 0; j < photos.length(); j++) {
                        String url = photoUrl(photos.getString(j));
                        items.put(new JSONObject().put("id", j + 1).put("owner_id", ownerId).put("album_id", albumId)
                                .put("photo_604", url).put("photo_1280", url));
                    }
                }
            }
            return response(new JSONObject().put("count", items.length()).put("items", items));
        } else if ("groups.isMember".equals(method) || "groups.join".equals(method)) {
            Set<Long> members = groupMembers.get(groupId(params.get("group_id")));
            if (members == null) {
                return error(100, "One of the parameters specified was missing or invalid: group_id is invalid");
            }
            Long user = "groups.join".equals(method) || !params.containsKey("user_id")
                    || params.get("user_id").isEmpty() ? tokenUser(params) : Long.valueOf(number(params.get("user_id")));
            if (user == null) {
                return error(5, "User authorization failed: invalid access_token");
            }
            if ("groups.join".equals(method)) {
                members.add(user);
                return response(1);
            }
            return response(members.contains(user) ? 1 : 0);
        }
        return error(3, "Unknown method passed");
    }

    private JSONObject cityItem(JSONObject city) throws JSONException {
        JSONObject item = new JSONObject().put("id", city.getLong("id")).put("title", city.getString("title"));
        if (city.has("region")) {
            item.put("region", city.getString("region"));
        }
        return item;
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

    /**
     * The user whose token is the request's access_token, or null.
     */
    private Long tokenUser(Map<String, String> params) throws JSONException {
        String token = params.get("access_token");
        JSONObject user = token == null || token.isEmpty() ? null : find("users", "token", token);
        return user == null ? null : user.getLong("id");
    }

    private String photoUrl(String name) {
        return getUrl() + "/photo/" + name + ".png";
    }

    private static String groupId(String id) {
        if (id == null) {
            return "";
        }
        return id.startsWith("-") ? id.substring(1) : id.startsWith("club") ? id.substring(4) : id;
    }

    private static int count(Map<String, String> params) {
        long count = number(params.get("count"));
        return count > 0 ? (int) count : 100;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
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

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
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
