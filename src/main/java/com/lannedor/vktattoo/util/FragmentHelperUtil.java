package com.lannedor.vktattoo.util;

import android.app.Fragment;
import android.view.View;

import com.lannedor.vktattoo.R;

public class FragmentHelperUtil {

    /**
     * Shows the fragment's loading view (R.id.loading). It lies under the photo, which covers it
     * once drawn.
     */
    public static void showLoading(Fragment fragment) {
        // getView() is non-null only between onCreateView and onDestroyView, so this must be
        // called in that window.
        fragment.getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }
}
