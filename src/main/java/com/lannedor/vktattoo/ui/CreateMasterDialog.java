/*
 * Shows a no-title dialog with a custom background, holding a cancel button and a create-profile
 * button, and forwards each button to a listener the host sets. Both listeners must be set before
 * the user acts, since neither is null-checked. After recreation the host has to set them again.
 */
package com.lannedor.vktattoo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.lannedor.vktattoo.R;

public class CreateMasterDialog extends DialogFragment implements View.OnClickListener {
    private DialogInterface.OnClickListener createListener;
    private DialogInterface.OnCancelListener cancelListener;

    private View createContentView(){
        View view = View.inflate(getActivity(), R.layout.master_dialog, null);
        Button cancel = (Button)view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(this);

        Button createProfile = (Button)view.findViewById(R.id.create_profile_button);
        createProfile.setOnClickListener(this);

        return view;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCreateListener(DialogInterface.OnClickListener createListener) {
        this.createListener = createListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.ApplicationTheme_NoTitleBar);
        dialog.setContentView(createContentView());
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.action_bar_background);
        return dialog;
    }

    /**
     * Back press or outside touch: the listener runs after the base class has handled the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelListener.onCancel(dialog);
    }

    /**
     * The cancel button calls cancelListener with the current dialog without dismissing it. Create
     * calls createListener with which 0 and leaves closing to the listener.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel_button){
            cancelListener.onCancel(getDialog());
        }else if(v.getId() == R.id.create_profile_button){
            createListener.onClick(getDialog(), 0);
        }
    }
}
