/*
 * Checks, under Robolectric with native graphics, the lower-level rules that sign-in and photo
 * upload rely on: SettingsManager keeping the stored user apart from app-wide flags, User's Parcel
 * round trip, the size threshold in CameraActivity.compressImage, and InsertUserService inserting
 * and then updating against the Morphia datastore. Tests build their inputs directly and then read
 * back what was stored. The insert helper runs the service synchronously through Robolectric's
 * IntentService controller.
 */
package com.lannedor.vktattoo;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.InsertUserService;
import com.lannedor.vktattoo.stubs.SolidPng;
import com.lannedor.vktattoo.ui.CameraActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules sign-in and upload rest on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginRulesTest extends AppTest {
    /**
     * Application context that serves as the SettingsManager store and as the cache directory for
     * the test image.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsKeepUserApartFromAppFlags() {
        User user = new User("42", "Ann", "tok", LoginType.Twitter, "http://p/1.png");
        user.setEmail("ann@example.com");
        SettingsManager.saveUser(app, user);
        User loaded = SettingsManager.loadUser(app);
        // Round trip of the base fields that saveUser writes. They are joined into one string so a
        // mismatch shows every field at once.
        assertEquals("42 Ann tok Twitter http://p/1.png ann@example.com", loaded.getUserId() + " " + loaded.getName()
                + " " + loaded.getToken() + " " + loaded.getType() + " " + loaded.getPhotoCover() + " " + loaded.getEmail());

        user.setCountry("Russia");
        user.setCountryId(1);
        user.setCity("Moscow");
        user.setCityId(2);
        user.setDetails("Old school");
        user.setMaster(true);
        // saveFullUser is expected to add the profile fields (country and city with their ids,
        // details and the master flag) on top of what saveUser stored.
        SettingsManager.saveFullUser(app, user);
        loaded = SettingsManager.loadUser(app);
        assertEquals("Russia 1 Moscow 2 Old school true", loaded.getCountry() + " " + loaded.getCountryId() + " "
                + loaded.getCity() + " " + loaded.getCityId() + " " + loaded.getDetails() + " " + loaded.isMaster());

        // The rate-dialog flag is set before clearUser so the test can show that clearing the user
        // leaves app flags such as this one in place.
        SettingsManager.setRateDialogShown(app);
        SettingsManager.clearUser(app);
        loaded = SettingsManager.loadUser(app);
        // After clearUser, loadUser still returns an object, but its id and type are null.
        assertNull(loaded.getUserId());
        assertNull(loaded.getType());
        assertFalse(SettingsManager.isUserMaster(app));
        assertTrue(SettingsManager.isRateDialogShown(app));
    }

    @Test
    public void userParcelsWithNullTypeAndLocation() {
        // A null LoginType together with a non-null Location exercises the nullable branches of
        // writeToParcel and CREATOR.
        User user = new User("7", "Ivan", "tok", null, "http://p/7.png");
        user.setLocation(new Location(new double[]{37.62, 55.75}));
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // Rewinds so that createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        User back = User.CREATOR.createFromParcel(parcel);
        assertNull(back.getType());
        assertEquals("7 Ivan tok http://p/7.png", back.getUserId() + " " + back.getName() + " " + back.getToken()
                + " " + back.getPhoto());
        // Coordinates come back in the order given, longitude first. They are compared with zero
        // tolerance, so they must survive the parcel exactly.
        assertEquals(37.62, back.getLocation().getCoordinates()[0], 0);
        assertEquals(55.75, back.getLocation().getCoordinates()[1], 0);
    }

    @Test
    public void compressImageRewritesOnlyFromTwiceTheHeight() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        // 1207 is one pixel short of twice the 604 target height, so compressImage must leave the
        // file byte-for-byte unchanged.
        byte[] below = SolidPng.create(10, 1207, 0x336699);
        Files.write(file.toPath(), below);
        CameraActivity.compressImage(604, file);
        assertArrayEquals(below, Files.readAllBytes(file.toPath()));

        // At 1208, exactly twice 604, the file is rewritten. The decoded bounds show a 604-pixel
        // height and JPEG output.
        Files.write(file.toPath(), SolidPng.create(10, 1208, 0x336699));
        CameraActivity.compressImage(604, file);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the height and MIME type without allocating the bitmap.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(604, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    @Test
    public void insertUserServiceInsertsThenUpdates() throws Exception {
        Datastore datastore = MorphiaHelper.getInstance().getDatastore();
        // Settings already hold this user id and token, as after a login, before the service first
        // runs.
        SettingsManager.saveUser(app, new User("u5", "First", "tok-5", LoginType.Twitter, null));
        insert(new User("u5", "First", "tok-5", LoginType.Twitter, "http://p/1.png"));
        List<User> users = datastore.createQuery(User.class).field("userId").equal("u5").asList();
        // The first insert creates exactly one document for the id, and settings do not mark the
        // user as a master.
        assertEquals(1, users.size());
        assertEquals("http://p/1.png", users.get(0).getPhoto());
        assertFalse(SettingsManager.isUserMaster(app));

        // the wizard made the user a master meanwhile; a later sign-in brings that into settings
        datastore.update(users.get(0), datastore.createUpdateOperations(User.class).set("isMaster", true));
        // The second sign-in has a new name and photo but a null token. One document must remain,
        // now updated, while settings keep the earlier token, take the master flag from the
        // datastore and report the name as linked.
        insert(new User("u5", "Second", null, LoginType.Twitter, "http://p/2.png"));
        users = datastore.createQuery(User.class).field("userId").equal("u5").asList();
        assertEquals(1, users.size());
        assertEquals("Second http://p/2.png", users.get(0).getName() + " " + users.get(0).getPhoto());
        assertTrue(SettingsManager.isUserMaster(app));
        assertEquals("tok-5", SettingsManager.getToken(app));
        assertTrue(SettingsManager.isNameLinked(app));
    }

    /**
     * Runs InsertUserService on the calling thread through Robolectric's IntentService controller,
     * using the intent that the service's own createIntent builds for the user.
     */
    private void insert(User user) {
        Robolectric.buildIntentService(InsertUserService.class, InsertUserService.createIntent(app, user))
                .create().handleIntent();
    }
}
