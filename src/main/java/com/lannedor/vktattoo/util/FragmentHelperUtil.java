package com.lannedor.vktattoo.util;

import android.app.Fragment;
import android.view.View;

import com.lannedor.vktattoo.R;

public class FragmentHelperUtil {

    /**
     * Shows the fragment's loading view (R.id.loading). It lies under the photo, which covers it
     * once drawn. Does nothing before the view exists.
     */
    public static void showLoading(Fragment fragment) {
        View root = fragment.getView();
        if (root == null) {
            return;
        }
        View loading = root.findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }
}
