/*
 * Shows a two-button prompt asking the user to rate the app. Only the positive button has a
 * listener, which sends a view intent to a market app. The negative button's null listener just
 * lets the dialog close itself.
 */
package com.lannedor.vktattoo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lannedor.vktattoo.R;

import timber.log.Timber;

/**
 * Asks the user to rate the app; yes opens its market page, no closes the dialog.
 */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openMarketPage();
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, null)
                .create();
    }

    private void openMarketPage() {
        // The market URI is built from the running package name, so the same code points at
        // whatever application id the build has.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to open the market URI, startActivity throws. The error is only
            // logged, the dialog closes, and the user sees nothing.
            Timber.e(e, "No market app");
        }
    }
}
