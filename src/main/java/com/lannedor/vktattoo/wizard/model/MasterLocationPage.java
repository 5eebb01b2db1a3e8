/*
 * Wizard step for the master's location: numeric VK ids for country and city, each stored beside
 * its display name, plus a state typed as free text. The review shows the names rather than the
 * ids, and completion depends only on the two ids.
 */
package com.lannedor.vktattoo.wizard.model;

import android.support.v4.app.Fragment;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.ui.MasterLocationFragment;

import java.util.ArrayList;

/**
 * Country and city (VK database ids, with their names) and a free-text state.
 */
public class MasterLocationPage extends Page {
    public static final String COUNTRY_DATA_KEY = "country";
    public static final String COUNTRY_NAME_DATA_KEY = "country_data_name_key";
    public static final String STATE_DATA_KEY = "state";
    public static final String CITY_DATA_KEY = "city";
    public static final String CITY_NAME_DATA_KEY = "city_data_name_key";

    public MasterLocationPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MasterLocationFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Names, not ids, are listed; a name that was never stored reaches ReviewItem as a null
        // display value.
        dest.add(new ReviewItem(R.string.wizard_country, data.getString(COUNTRY_NAME_DATA_KEY), getKey()));
        // The state is listed even though it plays no part in isCompleted.
        dest.add(new ReviewItem(R.string.wizard_state, data.getString(STATE_DATA_KEY), getKey()));
        dest.add(new ReviewItem(R.string.wizard_city, data.getString(CITY_NAME_DATA_KEY), getKey()));
    }

    /**
     * A missing id reads as 0, which VK never gives.
     */
    @Override
    public boolean isCompleted() {
        return data.getLong(COUNTRY_DATA_KEY) != 0 && data.getLong(CITY_DATA_KEY) != 0;
    }
}
