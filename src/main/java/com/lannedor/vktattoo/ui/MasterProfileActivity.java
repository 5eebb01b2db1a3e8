/*
 * Shows one master's profile in MasterProfileFragment, using the User passed through createIntent.
 * The profile's owner, matched by user id against SettingsManager, gets menu items to edit it or
 * to add a work photo through the camera. UpdateMaster events replace the held User, so later
 * edits start from the newest data.
 */
package com.lannedor.vktattoo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.lannedor.vktattoo.R;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.UpdateMaster;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class MasterProfileActivity extends Activity {
    private User user;

    public static Intent createIntent(Context context, User user) {
        return new Intent(context, MasterProfileActivity.class).putExtra("user", user);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the add-work camera request, and success only shows an uploading
        // notice.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Crouton.makeText(MasterProfileActivity.this, R.string.uploading, Style.INFO).show();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        user = getIntent().getParcelableExtra("user");
        // After a rotation the restored fragment keeps its scroll position; a new one starts at the top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, MasterProfileFragment.newInstance(user)).commit();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.master_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the held User changes and the fragment is left alone, but the next edit intent and menu
     * check use the new data.
     */
    public void onEventMainThread(UpdateMaster event) {
        user = event.getUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Edit returns true; Add work and Up are acted on but still return false.
        boolean result = true;
        if (item.getItemId() == R.id.master_menu_edit) {
            startActivity(MasterWizardActivity.createEditIntent(MasterProfileActivity.this, user));
        } else {
            if (item.getItemId() == R.id.master_menu_add_work) {
                startActivityForResult(CameraActivity.createMasterPhotoIntent(MasterProfileActivity.this), 1);
            } else if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            result = false;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String userId = SettingsManager.getUserId(MasterProfileActivity.this);
        // Both owner items are removed unless a signed-in id equals the profile's user id, and
        // getUserId must be non-null here.
        if (TextUtils.isEmpty(userId) || !user.getUserId().equals(userId)) {
            menu.removeItem(R.id.master_menu_edit);
            menu.removeItem(R.id.master_menu_add_work);
        }

        return true;
    }
}
