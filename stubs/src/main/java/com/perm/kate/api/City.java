// Stand-in for Kate's VK city, com.perm.kate.api.City (the library is not served anywhere
// reachable): a database.getCities / getCitiesById item.
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class City {
    public long id;
    public String title;
    public String region;

    public static City parse(JSONObject o) throws JSONException {
        City city = new City();
        city.id = o.getLong("id");
        city.title = o.getString("title");
        city.region = o.optString("region", null);
        return city;
    }
}
