/*
 * Registers or updates the user record on the server, then links this installation to the user.
 * The user is looked up by userId. A new user is saved whole. An existing user gets its token
 * settled and is saved to local settings, then its name and any given photo are updated on the
 * server. Afterwards the Parse installation is tagged with user id, type and language, and local
 * link and locale flags are set. Once the try block is entered, a LoginEvent is posted whether it
 * succeeds or fails.
 */
package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.LoginEvent;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;
import com.parse.ParseInstallation;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;

import timber.log.Timber;

public class InsertUserService extends IntentService {

    public InsertUserService() {
        super("InsertUser");
    }

    public static Intent createIntent(Context context, User user) {
        return new Intent(context, InsertUserService.class).putExtra("user", user);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before the try, so no LoginEvent is posted in that case.
        if (intent == null) return;
        User user = intent.getExtras().getParcelable("user");

        try {
            Datastore datastore = MorphiaHelper.getInstance().getDatastore();
            Query<User> q = datastore.createQuery(User.class);
            q.field("userId").equal(user.getUserId());
            // Returns the first user with this userId, or null when none exists.
            User model = q.get();

            // A missing incoming photo is filled from the one stored locally, so the save or
            // update below uses it.
            if (TextUtils.isEmpty(user.getPhoto()) && !TextUtils.isEmpty(SettingsManager.getUserPhoto(this))) {
                user.setPhoto(SettingsManager.getUserPhoto(this));
            }

            if (model == null) {
                datastore.save(user);
            } else {
                // Runs when either token is non-empty. With stored "s" and incoming "t" the model
                // gets "s"; with nothing stored and incoming "t1" it gets "t1".
                if ((!TextUtils.isEmpty(user.getToken())) || (!TextUtils.isEmpty(SettingsManager.getToken(this)))) {
                    // The stored token is written; the incoming one when none is stored yet.
                    model.setToken(TextUtils.isEmpty(SettingsManager.getToken(this)) ? user.getToken() : SettingsManager.getToken(this));
                }

                // The server's model with the settled token goes into local settings; the server
                // update below sends only name and photo.
                SettingsManager.saveFullUser(this, model);

                // The name is always overwritten with the incoming one.
                UpdateOperations<User> ops = datastore.createUpdateOperations(User.class).set("name", user.getName());
                if (!TextUtils.isEmpty(user.getPhoto())) {
                    ops.set("photo", user.getPhoto());
                    // The incoming photo is saved locally only when no photo is stored yet.
                    if (TextUtils.isEmpty(SettingsManager.getUserPhoto(this))) {
                        SettingsManager.setUserPhoto(this, user.getPhoto());
                    }
                }
                datastore.update(model, ops);
            }

            // Parse errors are caught here so that the local flags below are still set.
            try {
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                parseInstallation.put("userId", user.getUserId());
                parseInstallation.put("userType", user.getType().name());
                parseInstallation.put("locale", Locale.getDefault().getLanguage());
                // Saving happens in the background and is not awaited, so the flags below are set
                // before its outcome is known.
                parseInstallation.saveInBackground();
            } catch (Exception e) {
                Timber.e(e, "");
            }
            SettingsManager.setLinkedInstallation(this, true);
            SettingsManager.setLocale(this, Locale.getDefault().getLanguage());
            SettingsManager.setNameLinked(this, true);
        } catch (Exception e) {
            Timber.e(e, "");
        } finally {
            EventBus.getDefault().post(new LoginEvent());
        }
    }
}
