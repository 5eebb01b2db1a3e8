package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;

/**
 * A plain stand-in for the Instagram sign-in service (the social network helper the app used is
 * not available): a small form asks for the Instagram user name and returns RESULT_OK with a
 * User of LoginType.Instagram under User.class.getName(). Back returns RESULT_CANCELED.
 */
public class ASNEHelperActivity extends Activity implements View.OnClickListener {
    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asne_helper);
        // Set before any input, so leaving by back, or any way but the button, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        nameText = (EditText) findViewById(R.id.asne_name);
        findViewById(R.id.asne_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a name made only of spaces counts as empty.
        String name = nameText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameText.setError(getString(R.string.asne_name_required));
            return;
        }
        // The user name identifies the account; the stand-in has no token or photo to give.
        User user = new User(name, name, null, LoginType.Instagram, null);
        setResult(RESULT_OK, new Intent().putExtra(User.class.getName(), user));
        finish();
    }
}
