/*
 * Tests the masters screen that HomeActivity shows at drawer position 2. A device location is set
 * through Robolectric's LocationManager shadow and GPSLocationService is run by hand; the list
 * then shows datastore masters grouped under city headers, nearest first. The tests also cover row
 * clicks opening MasterProfileActivity, reloading on a new fix or an UpdateEvent, the empty
 * message, and the create-profile dialog. setLocation and runStarted are also used by
 * MasterProfileTest.
 */
package com.lannedor.vktattoo;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.UpdateEvent;
import com.lannedor.vktattoo.services.GPSLocationService;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.LoginActivity;
import com.lannedor.vktattoo.ui.MasterProfileActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Masters (drawer position 2): the location fix, the list nearest first under city sections.
 */
public class MasterListTest extends AppTest {

    /**
     * Builds an unsaved VK master. The location array is longitude then latitude, the same order
     * setLocation takes.
     */
    static User master(String id, String name, String city, String country, double lon, double lat) {
        User user = new User(id, name, null, LoginType.VK, null);
        user.setCity(city);
        user.setCountry(country);
        user.setMaster(true);
        user.setLocation(new com.lannedor.vktattoo.data.Location(new double[]{lon, lat}));
        return user;
    }

    /** Starts the app on the masters list and runs the GPS service it starts. */
    static HomeActivity startMasters() {
        // The drawer position is stored before the activity is built, so HomeActivity opens on the
        // masters list.
        SettingsManager.setNavigationPosition(RuntimeEnvironment.getApplication(), 2);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric records started services without running them, so the GPS service
        // HomeActivity starts is run here.
        runStarted(GPSLocationService.class);
        return activity;
    }

    /** Runs the started services of that class (others started meanwhile are dropped). */
    static <T extends IntentService> void runStarted(Class<T> type) {
        Intent service;
        // Drains the queue completely, so a service of another class started before this call is
        // lost to later callers.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type, service).create().handleIntent();
            }
        }
    }

    /** The device's fix: GPS at the point, or location off (null). */
    static void setLocation(double[] lonLat) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled only when a point is given, and the network provider is always off, so
        // GPS is the only provider that can be enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, lonLat != null);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        if (lonLat != null) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLongitude(lonLat[0]);
            here.setLatitude(lonLat[1]);
            here.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
    }

    @Test
    public void listsMastersNearestFirstUnderCitySections() throws Exception {
        Datastore ds = MorphiaHelper.getInstance().getDatastore();
        // The device sits at the guest's point. Nearest is 0.02 degrees east of it, Near is 0.1
        // east and 0.05 south, and the Moscow master is far away.
        ds.save(master("m1", "Far", "Moscow", "Russia", 37.6, 55.7));
        ds.save(master("m2", "Near", "Kyiv", "Ukraine", 30.6, 50.4));
        ds.save(master("m3", "Nearest", "Kyiv", "Ukraine", 30.52, 50.45));
        // Saved with the master flag cleared, so it must not appear in the list.
        User guest = master("u4", "Guest", "Kyiv", "Ukraine", 30.5, 50.45);
        guest.setMaster(false);
        ds.save(guest);
        setLocation(new double[]{30.5, 50.45});

        HomeActivity activity = startMasters();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        // Expected rows: a Kyiv header, its two masters by distance, then a Moscow header and Far.
        // The non-master guest is absent.
        assertEquals("[#Kyiv, Nearest, Near, #Moscow, Far]", MasterRulesTest.names(rows));

        // Position 0 is a header, so clicking it must start nothing.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Position 1 is Nearest, and its profile opens with the User parcelled under the "user"
        // extra.
        list.performItemClick(null, 1, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasterProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("m3", profile.<User>getParcelableExtra("user").getUserId());

        // A new fix reloads the list, nearest first from there.
        setLocation(new double[]{37.6, 55.7});
        // The service is started and run again after the move to Moscow. The row under the first
        // header, position 1, must become Far.
        activity.startService(GPSLocationService.createIntent(activity));
        runStarted(GPSLocationService.class);
        waitFor(() -> "Far".equals(((User) list.getAdapter().getItem(1)).getName()));
    }

    @Test
    public void locationOffStillLoadsAndNoMastersShowsEmptyMessage() throws Exception {
        Datastore ds = MorphiaHelper.getInstance().getDatastore();
        ds.save(master("m1", "Far", "Moscow", "Russia", 37.6, 55.7));
        // Location off: no provider is enabled and there is no last known fix.
        setLocation(null);

        HomeActivity activity = startMasters();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Without a fix the single master still loads; one header plus one row gives a count of 2.
        assertEquals(2, list.getAdapter().getCount());

        // After the User collection is emptied, posting UpdateEvent makes the list reload, find
        // nothing and show the empty message.
        ds.delete(ds.createQuery(User.class));
        EventBus.getDefault().post(new UpdateEvent());
        final View empty = activity.findViewById(R.id.empty_message);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void createMasterDialogCancelledNeverShowsAgainAndGuestSignsInFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A signed-in VK user saved without setting the master flag, which brings up the
        // create-profile dialog on the masters screen.
        SettingsManager.saveUser(app, new User("1001", "Ivan", "vk-token-1001", LoginType.VK, null));
        HomeActivity activity = startMasters();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create profile");
        // Cancelling must start no activity.
        dialog.getDialog().findViewById(R.id.cancel_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A fresh HomeActivity shows no dialog, so the cancellation outlives the activity that
        // recorded it.
        assertNull(startMasters().getSupportFragmentManager().findFragmentByTag("create profile"));

        SettingsManager.clearUser(app);
        activity = startMasters();
        // Once signed out, no dialog is shown. The add-master menu item sends the user to
        // LoginActivity with request code 5 instead.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("create profile"));
        shadowOf(activity).clickMenuItem(R.id.menu_add_master);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(5, login.requestCode);
    }
}
