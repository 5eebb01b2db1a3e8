/*
 * Screen for the name, e-mail and cover photo step. Name and e-mail are handed to bindText with
 * their page keys; the cover button launches CameraActivity's get-image intent from the hosting
 * activity, the result is handled there, and onResume reads the stored Uri back from the page
 * Bundle to show the picture. showMissingFields flags whichever of name and e-mail is empty.
 */
package com.lannedor.vktattoo.wizard.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.ui.CameraActivity;
import com.lannedor.vktattoo.wizard.model.MasterInfoPage;
import com.squareup.picasso.Picasso;

public class MasterInfoFragment extends PageFragment<MasterInfoPage> {
    /**
     * The activity itself receives this result and stores the image's Uri under
     * MasterInfoPage.COVER_PHOTO_DATA_KEY.
     */
    public static final int REQUEST_COVER_PHOTO = 1010;

    private EditText nameView;
    private EditText emailView;
    /**
     * Set visible only in onResume, and only once a cover Uri is stored.
     */
    private ImageView coverView;

    /**
     * Same factory pattern as the other steps: the page key travels in the arguments built by
     * createArguments.
     */
    public static MasterInfoFragment create(String key) {
        MasterInfoFragment fragment = new MasterInfoFragment();
        fragment.setArguments(createArguments(key));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_master_info, container, false);
        nameView = (EditText) view.findViewById(R.id.wizard_name);
        emailView = (EditText) view.findViewById(R.id.wizard_email);
        coverView = (ImageView) view.findViewById(R.id.wizard_cover_photo);
        bindText(nameView, MasterInfoPage.NAME_DATA_KEY);
        bindText(emailView, MasterInfoPage.EMAIL_DATA_KEY);
        view.findViewById(R.id.wizard_cover_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, not the fragment, so the request code reaches the
                // activity's onActivityResult unchanged.
                getActivity().startActivityForResult(CameraActivity.createGetImageIntent(getActivity()),
                        REQUEST_COVER_PHOTO);
            }
        });
        return view;
    }

    /**
     * The picked cover arrives while the wizard is paused, so it is shown on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // An empty or missing cover leaves the view as the layout inflated it.
        String cover = getPage().getData().getString(MasterInfoPage.COVER_PHOTO_DATA_KEY);
        if (!TextUtils.isEmpty(cover)) {
            coverView.setVisibility(View.VISIBLE);
            // fit() decodes to the ImageView's laid-out size and centerCrop() fills it while
            // keeping the aspect ratio, cropping what overflows.
            Picasso.with(getActivity()).load(Uri.parse(cover)).fit().centerCrop().into(coverView);
        }
    }

    @Override
    protected void showMissingFields() {
        // Only name and e-mail are flagged, matching MasterInfoPage.isCompleted; the cover stays
        // optional.
        if (TextUtils.isEmpty(nameView.getText())) {
            nameView.setError(getString(R.string.wizard_required));
        }
        if (TextUtils.isEmpty(emailView.getText())) {
            emailView.setError(getString(R.string.wizard_required));
        }
    }
}
