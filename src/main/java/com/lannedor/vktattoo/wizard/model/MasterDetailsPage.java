/*
 * Wizard step holding one free-text answer under DETAILS_DATA_KEY, shown as a single review row
 * and required to be non-empty for the step to count as completed.
 */
package com.lannedor.vktattoo.wizard.model;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.ui.MasterDetailsFragment;

import java.util.ArrayList;

/**
 * Free text about the master.
 */
public class MasterDetailsPage extends Page {
    public static final String DETAILS_DATA_KEY = "details";

    public MasterDetailsPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MasterDetailsFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(R.string.wizard_details, data.getString(DETAILS_DATA_KEY), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // TextUtils.isEmpty treats a missing key (getString gives null) and an empty string alike,
        // so either leaves the step incomplete.
        return !TextUtils.isEmpty(data.getString(DETAILS_DATA_KEY));
    }
}
