/*
 * Screen for the details step: inflates one EditText, passes it to bindText with DETAILS_DATA_KEY,
 * and puts an error on it when asked to show missing fields.
 */
package com.lannedor.vktattoo.wizard.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.model.MasterDetailsPage;

public class MasterDetailsFragment extends PageFragment<MasterDetailsPage> {
    private EditText detailsView;

    /**
     * The page key goes into the fragment's arguments rather than a constructor, since the
     * framework recreates fragments through their no-argument constructor.
     */
    public static MasterDetailsFragment create(String key) {
        MasterDetailsFragment fragment = new MasterDetailsFragment();
        fragment.setArguments(createArguments(key));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_master_details, container, false);
        detailsView = (EditText) view.findViewById(R.id.wizard_details);
        bindText(detailsView, MasterDetailsPage.DETAILS_DATA_KEY);
        return view;
    }

    @Override
    protected void showMissingFields() {
        // Checks the field's current text, so the error follows what is on screen.
        if (TextUtils.isEmpty(detailsView.getText())) {
            detailsView.setError(getString(R.string.wizard_required));
        }
    }
}
