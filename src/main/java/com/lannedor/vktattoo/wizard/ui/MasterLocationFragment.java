/*
 * Drives the location step against VK's database. Countries are fetched when the view is built and
 * fill the country field's drop-down; picking one stores its id and name, and picking a different
 * country than before clears the city. Typing in the city field drops any chosen city and, once a
 * country is chosen, searches with the trimmed text, listing results below; tapping a result
 * stores that city. Background results come back through handler and leave views alone once the
 * view is gone, and every change to the ids or names ends with notifyDataChanged.
 */
package com.lannedor.vktattoo.wizard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.City;
import com.lannedor.vktattoo.data.Country;
import com.lannedor.vktattoo.util.VKDatabaseHelper;
import com.lannedor.vktattoo.wizard.model.MasterLocationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country from VK's country list (typed and picked from the drop-down), a free state, and a city
 * searched in VK's database by what is typed (the results are listed below the field).
 */
public class MasterLocationFragment extends PageFragment<MasterLocationPage> {
    /**
     * Main-looper Handler that brings background results onto the UI thread before they touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * City objects behind cityAdapter's strings, in the same order, so a list position maps
     * straight to the City to store.
     */
    private final ArrayList<City> cities = new ArrayList<City>();
    private AutoCompleteTextView countryView;
    private EditText cityView;
    private ArrayAdapter<String> cityAdapter;
    /**
     * Set before each search starts and compared with the query captured by each callback.
     */
    private String cityQuery;
    /**
     * Country id dropped by the last edit of the country text; with country 1 chosen, typing sets
     * this to 1, and re-picking country 1 then keeps the city.
     */
    private long previousCountryId;

    public static MasterLocationFragment create(String key) {
        MasterLocationFragment fragment = new MasterLocationFragment();
        fragment.setArguments(createArguments(key));
        return fragment;
    }

    /**
     * Language code of the default locale, passed to each VKDatabaseHelper call.
     */
    private static String language() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Lets a missing stored name (null) compare equal to an empty field.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private Bundle data() {
        return getPage().getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_master_location, container, false);
        countryView = (AutoCompleteTextView) view.findViewById(R.id.wizard_country);
        cityView = (EditText) view.findViewById(R.id.wizard_city);
        ListView cityList = (ListView) view.findViewById(R.id.wizard_city_list);
        bindText((EditText) view.findViewById(R.id.wizard_state), MasterLocationPage.STATE_DATA_KEY);

        // The text is set before the watcher is added, so restoring the saved name does not run
        // onCountryTextChanged.
        countryView.setText(data().getString(MasterLocationPage.COUNTRY_NAME_DATA_KEY));
        countryView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onCountryTextChanged(s.toString());
            }
        });
        countryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The drop-down's adapter holds Country objects (set in loadCountries), so the
                // item is cast back to read its id and title.
                Country country = (Country) parent.getItemAtPosition(position);
                setCountry(country.id, country.title);
            }
        });

        cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                setCity(cities.get(position));
            }
        });
        // Same order as for country: set first, then watch, so the restored name neither drops the
        // city nor starts a search.
        cityView.setText(data().getString(MasterLocationPage.CITY_NAME_DATA_KEY));
        cityView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onCityTextChanged(s.toString());
            }
        });

        loadCountries();
        loadPrefilledNames();
        return view;
    }

    private void loadCountries() {
        // The last argument is null here, where the city search passes the typed text.
        VKDatabaseHelper.fetchCountries(new VKDatabaseHelper.Callback() {
            @Override
            public void onCitiesLoaded(ArrayList<City> result) {
            }

            @Override
            public void onCountriesLoaded(final ArrayList<Country> result) {
                // Called on the task's background thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result can arrive after the fragment has left its activity; this
                        // check keeps setAdapter off a destroyed view and away from a null
                        // getActivity().
                        if (getView() != null && getActivity() != null) {
                            countryView.setAdapter(new ArrayAdapter<Country>(getActivity(),
                                    android.R.layout.simple_dropdown_item_1line, result));
                        }
                    }
                });
            }
        }, language(), null);
    }

    /**
     * In edit mode a page given ids without their names gets the names looked up here.
     */
    private void loadPrefilledNames() {
        final long countryId = data().getLong(MasterLocationPage.COUNTRY_DATA_KEY);
        final long cityId = data().getLong(MasterLocationPage.CITY_DATA_KEY);
        // A name is looked up only when an id is set and no name is stored: country 1 without a
        // name needs a lookup, while an unset id (read as 0) never does.
        final boolean needCountry = countryId != 0 && data().getString(MasterLocationPage.COUNTRY_NAME_DATA_KEY) == null;
        final boolean needCity = cityId != 0 && data().getString(MasterLocationPage.CITY_NAME_DATA_KEY) == null;
        if (!needCountry && !needCity) {
            return;
        }
        // getCountriesById and getCitiesById return their lists directly, so they run on a plain
        // thread and the results are posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Country> countryResult = needCountry
                        ? VKDatabaseHelper.getCountriesById(language(), Collections.singletonList(countryId))
                        : Collections.<Country>emptyList();
                final List<City> cityResult = needCity
                        ? VKDatabaseHelper.getCitiesById(language(), Collections.singletonList(cityId))
                        : Collections.<City>emptyList();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle data = data();
                        // The id is read again so a name arriving after the user has picked
                        // another country is not written over the new choice.
                        if (!countryResult.isEmpty() && data.getLong(MasterLocationPage.COUNTRY_DATA_KEY) == countryId) {
                            data.putString(MasterLocationPage.COUNTRY_NAME_DATA_KEY, countryResult.get(0).title);
                            // The Bundle is updated even without a view, so the name is there when
                            // the view is built again.
                            if (getView() != null) {
                                countryView.setText(countryResult.get(0).title);
                            }
                        }
                        if (!cityResult.isEmpty() && data.getLong(MasterLocationPage.CITY_DATA_KEY) == cityId) {
                            data.putString(MasterLocationPage.CITY_NAME_DATA_KEY, cityResult.get(0).title);
                            if (getView() != null) {
                                cityView.setText(cityResult.get(0).title);
                            }
                        }
                        getPage().notifyDataChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Typing over a chosen country drops it (the city stays until another country is picked).
     */
    private void onCountryTextChanged(String text) {
        Bundle data = data();
        // Runs on every keystroke: with "Italy" stored and chosen, deleting a letter gives "Ital",
        // which differs, so the id and name are removed; text equal to the stored name changes
        // nothing.
        if (!text.equals(nonNull(data.getString(MasterLocationPage.COUNTRY_NAME_DATA_KEY)))
                && data.containsKey(MasterLocationPage.COUNTRY_DATA_KEY)) {
            previousCountryId = data.getLong(MasterLocationPage.COUNTRY_DATA_KEY);
            data.remove(MasterLocationPage.COUNTRY_DATA_KEY);
            data.remove(MasterLocationPage.COUNTRY_NAME_DATA_KEY);
            getPage().notifyDataChanged();
        }
    }

    private void setCountry(long id, String name) {
        Bundle data = data();
        // With no current id, the id dropped by typing counts as the old one; previousCountryId
        // starts at 0, so a first pick of any non-zero id counts as a change.
        long oldId = data.containsKey(MasterLocationPage.COUNTRY_DATA_KEY)
                ? data.getLong(MasterLocationPage.COUNTRY_DATA_KEY) : previousCountryId;
        data.putLong(MasterLocationPage.COUNTRY_DATA_KEY, id);
        data.putString(MasterLocationPage.COUNTRY_NAME_DATA_KEY, name);
        countryView.setError(null);
        // The city id and name are removed before setText(""), so the city watcher sees empty text
        // equal to the now-missing name and returns without searching.
        if (oldId != id) {
            data.remove(MasterLocationPage.CITY_DATA_KEY);
            data.remove(MasterLocationPage.CITY_NAME_DATA_KEY);
            cityView.setText("");
            showCities(new ArrayList<City>());
        }
        getPage().notifyDataChanged();
    }

    /**
     * Typing over a chosen city drops it and searches the chosen country's cities for the text.
     */
    private void onCityTextChanged(String text) {
        Bundle data = data();
        // After setCity the field text equals the stored name, so this return keeps a picked city
        // from being dropped or searched again.
        if (text.equals(nonNull(data.getString(MasterLocationPage.CITY_NAME_DATA_KEY)))) {
            return;
        }
        if (data.containsKey(MasterLocationPage.CITY_DATA_KEY)) {
            data.remove(MasterLocationPage.CITY_DATA_KEY);
            data.remove(MasterLocationPage.CITY_NAME_DATA_KEY);
            getPage().notifyDataChanged();
        }
        // Trimmed, so "  Rome " and "Rome" search the same text; whitespace alone clears the list
        // instead of searching.
        final String query = text.trim();
        cityQuery = query;
        if (TextUtils.isEmpty(query)) {
            showCities(new ArrayList<City>());
            return;
        }
        long countryId = data.getLong(MasterLocationPage.COUNTRY_DATA_KEY);
        // With no country chosen there is no id to search in, so the field is flagged instead.
        if (countryId == 0) {
            cityView.setError(getString(R.string.wizard_choose_country_first));
            return;
        }
        VKDatabaseHelper.fetchCities(countryId, new VKDatabaseHelper.Callback() {
            @Override
            public void onCitiesLoaded(final ArrayList<City> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the answer to the latest text is shown.
                        if (query.equals(cityQuery) && getView() != null) {
                            showCities(result);
                        }
                    }
                });
            }

            @Override
            public void onCountriesLoaded(ArrayList<Country> result) {
            }
        }, language(), query);
    }

    /**
     * Both lists are rebuilt together so an index in the ListView is the same index in cities; a
     * city with a region shows as "Title, Region", one without as the title alone.
     */
    private void showCities(ArrayList<City> result) {
        cities.clear();
        cities.addAll(result);
        cityAdapter.clear();
        for (City city : result) {
            cityAdapter.add(TextUtils.isEmpty(city.region) ? city.title : city.title + ", " + city.region);
        }
        cityAdapter.notifyDataSetChanged();
    }

    /**
     * The name is stored before setText, so the city watcher finds equal text and returns;
     * setSelection then puts the cursor after the name.
     */
    private void setCity(City city) {
        Bundle data = data();
        data.putLong(MasterLocationPage.CITY_DATA_KEY, city.id);
        data.putString(MasterLocationPage.CITY_NAME_DATA_KEY, city.title);
        cityView.setText(city.title);
        cityView.setSelection(cityView.length());
        cityView.setError(null);
        showCities(new ArrayList<City>());
        getPage().notifyDataChanged();
    }

    @Override
    protected void showMissingFields() {
        // Checks the stored ids rather than the field texts, since a name typed but not picked
        // leaves the id unset.
        if (data().getLong(MasterLocationPage.COUNTRY_DATA_KEY) == 0) {
            countryView.setError(getString(R.string.wizard_required));
        }
        if (data().getLong(MasterLocationPage.CITY_DATA_KEY) == 0) {
            cityView.setError(getString(R.string.wizard_required));
        }
    }

    /**
     * Empty TextWatcher so the listeners above need only override afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
