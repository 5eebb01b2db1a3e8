package com.lannedor.vktattoo.util;

import android.os.AsyncTask;

import com.lannedor.vktattoo.data.City;
import com.lannedor.vktattoo.data.Country;

import java.util.ArrayList;

class VKDatabaseHelper$VKDBTask extends AsyncTask<Void, Void, Void>{
        private long countryId;
        private VKDatabaseHelper$VKDBType type;
        private VKDatabaseHelper$Callback callback;
        private String language;
        private String query;

        public VKDatabaseHelper$VKDBTask(VKDatabaseHelper$VKDBType type, VKDatabaseHelper$Callback callback, long countryId, String language, String query) {
            this.type = type;
            this.callback = callback;
            this.countryId = countryId;
            this.language = language;
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (type == VKDatabaseHelper$VKDBType.County){
               loadCountries();
            }else if (type == VKDatabaseHelper$VKDBType.City){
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
            // The query field goes to the code parameter, not to a text search.
            ArrayList<Country> countries = VKDatabaseHelper.getCountries(language, query);
            if (callback!=null){
                callback.onCountriesLoaded(countries);
            }
        }
    }
