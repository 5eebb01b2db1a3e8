/*
 * Robolectric tests for the master wizard, which openWizard reaches through the masters list and
 * its "create profile" dialog. The first test fills each page, with name, email and cover, then
 * country, city and state, then details, checks the review page, and finishes with a location fix,
 * after which MasterUserService saves the user as a master. The second test drives the pager
 * adapter's getLimit, the last page Next may reach, by writing page data directly. It also covers
 * finishing with no location and jumping back from a review row. Each test starts signed in as the
 * user saved in setUp, and leans on helpers from MasterListTest and HomeStartTest.
 */
package com.lannedor.vktattoo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.GPSLocationService;
import com.lannedor.vktattoo.services.MasterUserService;
import com.lannedor.vktattoo.stubs.SolidPng;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.MasterProfileActivity;
import com.lannedor.vktattoo.ui.MasterWizardActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;
import com.lannedor.vktattoo.wizard.model.MasterDetailsPage;
import com.lannedor.vktattoo.wizard.model.MasterLocationPage;
import com.lannedor.vktattoo.wizard.model.Page;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The master wizard, reached from the masters list's create-master dialog.
 */
public class WizardTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Every test runs as VK user "1001", and the first test later looks up the saved master by
        // that id.
        SettingsManager.saveUser(RuntimeEnvironment.getApplication(),
                new User("1001", "Ivan", "vk-token-1001", LoginType.VK, "http://vk/ivan.jpg"));
    }

    /** Masters list, create-master dialog, create: the wizard it opens. */
    static MasterWizardActivity openWizard() {
        HomeActivity home = MasterListTest.startMasters();
        // startMasters leaves this dialog on screen. Its create button starts the wizard, which
        // Robolectric only records, so the wizard is built here from the recorded intent.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("create profile");
        dialog.getDialog().findViewById(R.id.create_profile_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(MasterWizardActivity.class, intent).setup().get();
    }

    /**
     * Builds each row afresh through getView with no view to reuse, so rows are read even when the
     * list has not laid them out on screen.
     */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<String>();
        // Reads the TextView with textId from each row, in adapter order, so an empty adapter
        // gives an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    @Test
    public void newMasterIsSavedAndOpened() throws Exception {
        MasterWizardActivity wizard = openWizard();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        TextView next = (TextView) wizard.findViewById(R.id.next_button);
        ((EditText) wizard.findViewById(R.id.wizard_name)).setText("Ivan Master");
        ((EditText) wizard.findViewById(R.id.wizard_email)).setText("ivan@example.com");
        wizard.findViewById(R.id.wizard_cover_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
        // The cover button asks for an image with request code 1010 and the action
        // "get_image_action".
        assertEquals(1010, pick.requestCode);
        assertEquals("get_image_action", pick.intent.getAction());
        File cover = new File(wizard.getCacheDir(), "cover.png");
        Files.write(cover.toPath(), SolidPng.create(8, 8, 0xff0000));
        // An 8 by 8 red PNG comes back as the picked cover, and the review page later shows its
        // file name, cover.png.
        shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        next.performClick();

        final AutoCompleteTextView country = (AutoCompleteTextView) wizard.findViewById(R.id.wizard_country);
        // The country adapter arrives asynchronously, so the dropdown is opened only after it is
        // set.
        waitFor(() -> country.getAdapter() != null);
        country.showDropDown();
        // The dropdown's list is read from AutoCompleteTextView's private mPopup field, and its
        // first row is clicked. The review then shows Russia, and the saved user has country id 1.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(country, "mPopup")).getListView();
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
        ((EditText) wizard.findViewById(R.id.wizard_city)).setText("mo");
        final ListView cities = (ListView) wizard.findViewById(R.id.wizard_city_list);
        // Typing "mo" must give three suggestions in this order, and picking index 0 selects
        // Moscow.
        waitFor(() -> cities.getCount() > 0);
        assertEquals("[Moscow, Mozhaysk, Moscow Oblast]", rows(cities, android.R.id.text1).toString());
        cities.performItemClick(null, 0, 0);
        ((EditText) wizard.findViewById(R.id.wizard_state)).setText("Central");
        next.performClick();
        ((EditText) wizard.findViewById(R.id.wizard_details)).setText("Blackwork");
        next.performClick();
        // The three Next clicks step the pager from 0 to 1, 2 and 3, the review page.
        assertEquals(3, pager.getCurrentItem());
        ListView review = (ListView) wizard.findViewById(android.R.id.list);
        // The review rows follow page order, and within the location page state comes before city.
        assertEquals("[Ivan Master, ivan@example.com, cover.png, Russia, Central, Moscow, Blackwork]",
                rows(review, android.R.id.text2).toString());

        // 55.7 is the second coordinate, and the saved location's index 1 is later checked to
        // equal it. GPSLocationService is run so that the wizard has a fix before finishing.
        MasterListTest.setLocation(new double[]{37.6, 55.7});
        MasterListTest.runStarted(GPSLocationService.class);
        // Next on the review page opens MasterProfileActivity and marks the user as master in
        // settings at once. The datastore record is only written once MasterUserService runs.
        next.performClick();
        Intent profile = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MasterProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(SettingsManager.isUserMaster(wizard));
        MasterListTest.runStarted(MasterUserService.class);
        User saved = MorphiaHelper.getInstance().getDatastore().createQuery(User.class).field("userId").equal("1001").get();
        assertEquals("Moscow", saved.getCity());
        assertEquals(1L, saved.getCountryId());
        // Compared within 0.001, since the value is a double.
        assertEquals(55.7, saved.getLocation().getCoordinates()[1], 0.001);
        assertTrue(saved.getPhotoCover().startsWith(photoStore.getUrl()));
        assertTrue(saved.isMaster());
    }

    @Test
    public void cutOffAndCompletionRulesVerifyMissingFieldsAndJumpBackFromReview() throws Exception {
        final MasterWizardActivity wizard = openWizard();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        MasterWizardActivity.MyPagerAdapter adapter = (MasterWizardActivity.MyPagerAdapter) pager.getAdapter();
        TextView next = (TextView) wizard.findViewById(R.id.next_button);
        EditText name = (EditText) wizard.findViewById(R.id.wizard_name);
        EditText email = (EditText) wizard.findViewById(R.id.wizard_email);
        // A limit of 0 keeps the pager on page 0. Next stays put and marks the empty email field
        // as required.
        assertEquals(0, adapter.getLimit());
        next.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.wizard_required), email.getError().toString());
        // Name alone leaves the limit at 0, and adding the email raises it to 1, so both fields
        // are needed.
        name.setText("Ivan");
        assertEquals(0, adapter.getLimit());
        email.setText("ivan@example.com");
        assertEquals(1, adapter.getLimit());
        // Data goes straight into the page's bundle, and notifyDataChanged makes the adapter
        // recompute its limit. Country alone keeps 1, city raises it to 2, and details to 3.
        Page location = wizard.findPage(wizard.getString(R.string.profile_location));
        location.getData().putLong(MasterLocationPage.COUNTRY_DATA_KEY, 1);
        location.notifyDataChanged();
        assertEquals(1, adapter.getLimit());
        location.getData().putLong(MasterLocationPage.CITY_DATA_KEY, 1);
        location.notifyDataChanged();
        assertEquals(2, adapter.getLimit());
        Page details = wizard.findPage(wizard.getString(R.string.profile_details));
        details.getData().putString(MasterDetailsPage.DETAILS_DATA_KEY, "Dotwork");
        details.notifyDataChanged();
        assertEquals(3, adapter.getLimit());
        next.performClick();
        next.performClick();
        next.performClick();
        assertEquals(3, pager.getCurrentItem());

        // With no location set, finishing must fail: the turn_on_location text shows and the
        // wizard stays open.
        MasterListTest.setLocation(null);
        MasterListTest.runStarted(GPSLocationService.class);
        next.performClick();
        waitFor(() -> HomeStartTest.texts(wizard.getWindow().getDecorView())
                .contains(wizard.getString(R.string.turn_on_location)));
        Crouton.cancelAllCroutons(); // Crouton's queue is static: a crouton left showing holds back later tests'
        assertFalse(wizard.isFinishing());

        ListView review = (ListView) wizard.findViewById(android.R.id.list);
        // Clicking review row 2 moves the pager back to page 1. From there a single Next returns
        // straight to review page 3.
        review.performItemClick(null, 2, 2);
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        assertEquals(3, pager.getCurrentItem());
    }
}
