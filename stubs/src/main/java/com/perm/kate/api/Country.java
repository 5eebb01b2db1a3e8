// Stand-in for Kate's VK country, com.perm.kate.api.Country (the library is not served anywhere
// reachable): a database.getCountries / getCountriesById item.
package com.perm.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {
    public long id;
    public String title;
    /**
     * The country's two-letter ISO code ("code").
     */
    public String country;

    public static Country parse(JSONObject o) throws JSONException {
        Country country = new Country();
        country.id = o.getLong("id");
        country.title = o.getString("title");
        country.country = o.optString("code", null);
        return country;
    }
}
