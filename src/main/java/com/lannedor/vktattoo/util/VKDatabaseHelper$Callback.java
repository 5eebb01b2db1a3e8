package com.lannedor.vktattoo.util;

import com.lannedor.vktattoo.data.City;
import com.lannedor.vktattoo.data.Country;

import java.util.ArrayList;

public interface VKDatabaseHelper$Callback {
        /**
         * Both callbacks run on the background thread, not the UI thread, because VKDBTask calls
         * them from doInBackground.
         */
        public void onCitiesLoaded(ArrayList<City> cities);
        public void onCountriesLoaded(ArrayList<Country> countries);
    }
