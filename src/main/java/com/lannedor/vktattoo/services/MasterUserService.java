package com.lannedor.vktattoo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.events.UpdateMaster;
import com.lannedor.vktattoo.util.MorphiaHelper;

import de.greenrobot.event.EventBus;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.UpdateOperations;

import timber.log.Timber;

/**
 * Saves or updates the master's profile in MongoDB by userId, after uploading a locally picked
 * cover photo. Posts UpdateMaster with the saved user and UpdateEvent, with a message on failure.
 */
public class MasterUserService extends IntentService {

    public MasterUserService() {
        super("MasterUserService");
    }

    public static Intent getIntent(Context context, User user) {
        return new Intent(context, MasterUserService.class).putExtra("user", user);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service; then there is nothing to
        // save.
        if (intent == null) return;
        User user = intent.getExtras().getParcelable("user");
        try {
            // The cover is uploaded first, so MongoDB stores the photo store's URL and not a path
            // on this device.
            if (PhotoUploaderService.isLocal(user.getPhotoCover())) {
                user.setPhotoCover(PhotoUploaderService.upload(this, user.getPhotoCover()));
            }

            Datastore datastore = MorphiaHelper.getInstance().getDatastore();
            // userId is the match key; get() returns one matching profile or null.
            User model = datastore.createQuery(User.class).field("userId").equal(user.getUserId()).get();
            // No stored profile, so the whole user is saved as a new document.
            if (model == null) {
                datastore.save(user);
            } else {
                // The photo count is kept; empty photos keep the stored ones.
                UpdateOperations<User> ops = datastore.createUpdateOperations(User.class)
                        .set("isMaster", user.isMaster())
                        .set("countryId", user.getCountryId())
                        .set("cityId", user.getCityId())
                        .set("type", user.getType());
                setOrUnset(ops, "name", user.getName());
                setOrUnset(ops, "email", user.getEmail());
                setOrUnset(ops, "state", user.getState());
                setOrUnset(ops, "country", user.getCountry());
                setOrUnset(ops, "city", user.getCity());
                setOrUnset(ops, "details", user.getDetails());
                setOrUnset(ops, "location", user.getLocation());
                if (!TextUtils.isEmpty(user.getPhoto())) {
                    ops.set("photo", user.getPhoto());
                }
                if (!TextUtils.isEmpty(user.getPhotoCover())) {
                    ops.set("photoCover", user.getPhotoCover());
                }
                datastore.update(model, ops);
            }
            // UpdateMaster carries the user as sent, with the uploaded cover URL; fields kept in
            // MongoDB are not read back.
            EventBus.getDefault().post(new UpdateMaster(user));
            EventBus.getDefault().post(new UpdateEvent());
        } catch (Exception e) {
            Timber.e(e, "MasterUserService error");
            // Falls back to toString so the event always carries a message, even for exceptions
            // without one.
            EventBus.getDefault().post(new UpdateEvent(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    /**
     * Morphia refuses null values in set(), so an absent value removes the field.
     */
    private static void setOrUnset(UpdateOperations<User> ops, String field, Object value) {
        if (value == null) {
            ops.unset(field);
        } else {
            ops.set(field, value);
        }
    }
}
