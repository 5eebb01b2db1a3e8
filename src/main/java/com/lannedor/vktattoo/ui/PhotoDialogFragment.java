/*
 * Shows a titled dialog with two buttons, one to take a photo and one to pick from the gallery,
 * and reports the choice to a listener set by the caller. The host must call setClickListener and
 * setCancelListener before showing it, because both listeners are used without null checks. A
 * button press arrives in onClick, which forwards the dialog and a fixed index to the click
 * listener. Cancelling reaches the cancel listener through onCancel.
 */
package com.lannedor.vktattoo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.lannedor.vktattoo.R;

public class PhotoDialogFragment extends DialogFragment implements View.OnClickListener {

    private DialogInterface.OnClickListener clickListener;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Inflates the layout without a parent and makes this fragment the click handler for both
     * buttons, so all presses go through onClick.
     */
    private View createContentView() {
        View content = View.inflate(getActivity(), R.layout.photo_dialog, null);
        ((Button) content.findViewById(R.id.make_photo)).setOnClickListener(this);
        ((Button) content.findViewById(R.id.chose_from_gallery)).setOnClickListener(this);
        return content;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog is built rather than an AlertDialog, so the title, content view and
        // window background all come from this method.
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(createContentView());
        dialog.setTitle(R.string.upload_photo);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.action_bar_background);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Needs a listener from setCancelListener to have been set before the user can cancel.
        cancelListener.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        // 0 = take a photo, 1 = choose from gallery
        if (view.getId() == R.id.make_photo) {
            // The dialog from getDialog is passed so the listener can dismiss it.
            clickListener.onClick(getDialog(), 0);
        } else if (view.getId() == R.id.chose_from_gallery) {
            clickListener.onClick(getDialog(), 1);

        }
    }
}
