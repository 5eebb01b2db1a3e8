/*
 * Queries the VK database methods for countries and cities and turns their JSON into the app's
 * Country and City objects. Each getter builds a query URL on top of getApiUrl, fetches it
 * synchronously through executeRequest, and copies the parsed fields into new objects.
 * fetchCountries and fetchCities run the same lookups on an AsyncTask and report through Callback.
 * Network and JSON errors are logged rather than thrown, so they yield an empty or partial list.
 */
package com.lannedor.vktattoo.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.City;
import com.lannedor.vktattoo.data.Country;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VKDatabaseHelper {

    /**
     * The VK API address; the system property vk.api.url points runs at a local server.
     */
    public static String getApiUrl() {
        return System.getProperty("vk.api.url", "https://api.vk.com/method/");
    }

    /**
     * With lang "en" and no code, the URL is getApiUrl() +
     * "database.getCountries?need_all=1&count=1000&lang=en". lang and code are appended without
     * URL encoding.
     */
    public static ArrayList<Country> getCountries(String lang, String code) {
        StringBuilder query = new StringBuilder();
        query.append(getApiUrl()).append("database.getCountries?need_all=1&count=1000");
        if (!TextUtils.isEmpty(lang)){
            query.append("&lang=").append(lang);
        }
        if (!TextUtils.isEmpty(code)){
            query.append("&code=").append(code);
        }

        ArrayList<Country> result = new ArrayList<Country>();
        try {
            JSONArray jsonArray = executeRequest(query.toString());
            if (jsonArray!=null){
                // Items are added as they are parsed, so an exception midway returns the countries
                // read before it.
                for (int i=0; i< jsonArray.length(); i++){
                    JSONObject json= (JSONObject) jsonArray.get(i);
                    Country country = new Country();
                    // Country.parse yields a Kate API country, whose fields are copied into a
                    // fresh app Country.
                    com.perm.kate.api.Country c = Country.parse(json);
                    country.country = c.country;
                    country.id = c.id;
                    country.title = c.title;
                    result.add(country);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getCountriesExecuteAndWait");
        } catch (IOException e) {
            Timber.e(e, "getCountriesExecuteAndWait");
        }
        return result;
    }

    /**
     * ids must not be null. Each id is followed by a comma, so ids 1 and 2 with lang "ru" give
     * "database.getCountriesById?&country_ids=1,2,&lang=ru". An empty list sends no ids at all.
     */
    public static ArrayList<Country> getCountriesById(String lang, List<Long> ids ) {
        StringBuilder query = new StringBuilder();
        query.append(getApiUrl()).append("database.getCountriesById?");
        if (!ids.isEmpty()){
            query.append("&country_ids=");
            for (Long countryId : ids){
                query.append(countryId).append(",");
            }
        }
        if (!TextUtils.isEmpty(lang)){
            query.append("&lang=").append(lang);
        }
        ArrayList<Country> result = new ArrayList<Country>();
        try {
            JSONArray jsonArray = executeRequest(query.toString());
            if (jsonArray!=null){
                for (int i=0; i< jsonArray.length(); i++){
                    JSONObject json= (JSONObject) jsonArray.get(i);
                    Country country = new Country();
                    com.perm.kate.api.Country c = Country.parse(json);
                    country.country = c.country;
                    country.id = c.id;
                    country.title = c.title;
                    result.add(country);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getCountriesByIdsExecuteAndWait");
        } catch (IOException e) {
            Timber.e(e, "getCountriesByIdsExecuteAndWait");
        }
        return result;
    }

    public static ArrayList<City> getCitiesByCountry(long countryId, String q, String lang) {

        StringBuilder query = new StringBuilder();
        // count=1000 requests up to 1000 cities, and country_id is always sent. Only the search
        // text q is URI-encoded.
        query.append(getApiUrl()).append("database.getCities?need_all=0&count=1000");
        query.append("&country_id=").append(countryId);
        if (!TextUtils.isEmpty(lang)){
            query.append("&lang=").append(lang);
        }
        if (!TextUtils.isEmpty(q)){
            query.append("&q=").append(Uri.encode(q));
        }

        ArrayList<City> result = new ArrayList<City>();
        try {
            JSONArray jsonArray = executeRequest(query.toString());
            if (jsonArray!=null){
                for (int i=0; i< jsonArray.length(); i++){
                    JSONObject json= (JSONObject) jsonArray.get(i);
                    com.perm.kate.api.City vkCity = City.parse(json);
                    City c = new City();
                    c.title = vkCity.title;
                    c.region = vkCity.region;
                    c.id = vkCity.id;
                    result.add(c);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getCitiesByCountryExecuteAndWait");
        } catch (IOException e) {
            Timber.e(e, "getCitiesByCountryExecuteAndWait");
        }
        return result;
    }

    /**
     * Uses the same id-list format as getCountriesById, with city_ids. The parsed Kate City
     * supplies title, region and id.
     */
    public static ArrayList<City> getCitiesById(String lang, List<Long> ids) {
        StringBuilder query = new StringBuilder();
        query.append(getApiUrl()).append("database.getCitiesById?");
        if (!ids.isEmpty()){
            query.append("&city_ids=");
            for (Long cityId : ids){
                query.append(cityId).append(",");
            }
        }
        if (!TextUtils.isEmpty(lang)){
            query.append("&lang=").append(lang);
        }
        ArrayList<City> result = new ArrayList<City>();
        try {
            JSONArray jsonArray = executeRequest(query.toString());
            if (jsonArray!=null){
                for (int i=0; i< jsonArray.length(); i++){
                    JSONObject json= (JSONObject) jsonArray.get(i);
                    com.perm.kate.api.City vkCity = City.parse(json);
                    City c = new City();
                    c.title = vkCity.title;
                    c.region = vkCity.region;
                    c.id = vkCity.id;
                    result.add(c);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "getCitiesByIdsExecuteAndWait");
        } catch (IOException e) {
            Timber.e(e, "getCitiesByIdsExecuteAndWait");
        }
        return result;
    }

    /**
     * Creates a new OkHttpClient per call, reads the body whole, and returns only the "response"
     * array. optJSONArray gives null when that key is absent or is not an array, and callers treat
     * null as no results. A body that is not JSON throws JSONException.
     */
    private static JSONArray executeRequest(String query) throws IOException, JSONException {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(query).build();


        Response httpResponse = client.newCall(req).execute();
        String response = httpResponse.body().string();

        return new JSONObject(response).optJSONArray("response");
    }

    /**
     * The filter becomes the q search text; the method returns at once, before any result.
     */
    public static void fetchCities(long countryId, Callback callback, String language, String filter) {
        new VKDBTask(VKDBType.City, callback, countryId, language, filter).execute();
    }

    /**
     * countryId is passed as 0 and is not used for countries; the filter is sent as the code
     * parameter.
     */
    public static void fetchCountries(Callback callback, String language, String filter) {
        new VKDBTask(VKDBType.County, callback, 0, language, filter).execute();
    }

    /**
     * fetchCities reports through onCitiesLoaded and fetchCountries through onCountriesLoaded,
     * each with a non-null list.
     */
    public interface Callback {
        public void onCitiesLoaded(ArrayList<City> cities);
        public void onCountriesLoaded(ArrayList<Country> countries);
    }

    /**
     * Runs the chosen lookup in doInBackground and calls the Callback from there. Callbacks
     * therefore arrive on the worker thread, not the main thread, and must post to the main thread
     * before touching views.
     */
    static class VKDBTask extends AsyncTask<Void, Void, Void>{
        private long countryId;
        private VKDBType type;
        private Callback callback;
        private String language;
        private String query;

        public VKDBTask(VKDBType type, Callback callback, long countryId, String language, String query) {
            this.type = type;
            this.callback = callback;
            this.countryId = countryId;
            this.language = language;
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the callback method that matches the type is invoked; the other is never called
            // for this task.
            if (type == VKDBType.County){
               loadCountries();
            }else if (type == VKDBType.City){
                loadCities();
            }
            return null;
        }

        private void loadCities() {
            ArrayList<City> places = VKDatabaseHelper.getCitiesByCountry(countryId, query, language);
            if (callback!=null){
                callback.onCitiesLoaded(places);
            }
        }

        private void loadCountries() {
            ArrayList<Country> countries = VKDatabaseHelper.getCountries(language, query);
            if (callback!=null){
                callback.onCountriesLoaded(countries);
            }
        }
    }

    /**
     * Selects which lookup a VKDBTask runs.
     */
    enum VKDBType{
        County,
        City
    }
}
