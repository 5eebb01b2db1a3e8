/*
 * Wizard step for the master's name, e-mail and an optional cover photo, each kept in the page's
 * Bundle under the keys below. Review rows come in a fixed order (name, e-mail, then the cover
 * when one is set), and only name and e-mail decide completion.
 */
package com.lannedor.vktattoo.wizard.model;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.wizard.ui.MasterInfoFragment;

import java.util.ArrayList;

/**
 * The master's name, e-mail and an optional cover photo (a picked image's Uri as a String).
 */
public class MasterInfoPage extends Page {
    public static final String NAME_DATA_KEY = "name";
    public static final String EMAIL_DATA_KEY = "email";
    public static final String COVER_PHOTO_DATA_KEY = "cover_photo";

    public MasterInfoPage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MasterInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(R.string.wizard_name, data.getString(NAME_DATA_KEY), getKey()));
        dest.add(new ReviewItem(R.string.wizard_email, data.getString(EMAIL_DATA_KEY), getKey()));
        String cover = data.getString(COVER_PHOTO_DATA_KEY);
        if (!TextUtils.isEmpty(cover)) {
            dest.add(new ReviewItem(R.string.wizard_cover_photo, Uri.parse(cover).getLastPathSegment(), getKey()));
        }
    }

    @Override
    public boolean isCompleted() {
        // The cover photo is not checked, so the step completes without one.
        return !TextUtils.isEmpty(data.getString(NAME_DATA_KEY))
                && !TextUtils.isEmpty(data.getString(EMAIL_DATA_KEY));
    }
}
