// Stand-in for Kate's VK country, com.perm.kate.api.Country (the library is not served anywhere
// reachable): a database.getCountries / getCountriesById item.
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {
    public long id;
    public String title;
    /**
     * The country's two-letter ISO code, when the item has one ("code"); else null.
     */
    public String country;

    public static Country parse(JSONObject o) throws JSONException {
        Country country = new Country();
        country.id = o.has("id") ? o.getLong("id") : o.getLong("cid");
        country.title = o.has("title") ? o.getString("title") : o.optString("name", null);
        country.country = o.optString("code", null);
        return country;
    }
}
