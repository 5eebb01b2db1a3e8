/*
 * Tests MasterProfileActivity as opened from HomeActivity's profile menu item by the master that
 * setUp saves both in the Morphia datastore and in settings. Posts are saved directly with a
 * review state and a timestamp. The profile grid should show a header row followed by the owner's
 * approved photos, newest first. The tests cover opening PhotoActivity, the empty view on one's
 * own profile and on another's, scroll position across recreation, and editing through
 * MasterWizardActivity, whose save is checked after MasterUserService is run by hand.
 */
package com.lannedor.vktattoo;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lannedor.vktattoo.data.Location;
import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.Post;
import com.lannedor.vktattoo.data.ReviewdType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.services.GPSLocationService;
import com.lannedor.vktattoo.services.MasterUserService;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.MasterProfileActivity;
import com.lannedor.vktattoo.ui.MasterWizardActivity;
import com.lannedor.vktattoo.ui.PhotoActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A master's profile (from the signed-in master's menu), and editing it through the wizard.
 */
public class MasterProfileTest extends AppTest {
    /**
     * The signed-in master, stored in both the datastore and settings before each test.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        me = new User("1001", "Ivan", "vk-token-1001", LoginType.VK, "http://vk/ivan.jpg");
        me.setEmail("ivan@example.com");
        me.setDetails("Blackwork");
        me.setCountry("Russia");
        me.setCountryId(1);
        me.setCity("Moscow");
        me.setCityId(1);
        me.setMaster(true);
        me.setLocation(new Location(new double[]{37.6, 55.7}));
        // saveFullUser puts the profile fields and the master flag into settings as well as the
        // base user.
        MorphiaHelper.getInstance().getDatastore().save(me);
        SettingsManager.saveFullUser(RuntimeEnvironment.getApplication(), me);
    }

    /**
     * Saves one post for a user. The tests show that only approved posts of the profile's owner
     * appear, ordered by timestamp.
     */
    static void post(String userId, String url, ReviewdType state, long time) {
        Post post = new Post();
        post.setPhotoUserId(userId);
        post.setPhotoUrl(url);
        post.setIsReviewed(state);
        post.setTimestamp(time);
        MorphiaHelper.getInstance().getDatastore().save(post);
    }

    /** The app's start, then the menu's profile item: the signed-in master's profile. */
    static MasterProfileActivity openOwnProfile() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        // Opens the profile with the exact intent HomeActivity started from its menu.
        return Robolectric.buildActivity(MasterProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static Menu menu(MasterProfileActivity activity) {
        // A fresh RoboMenu filled by the activity's own create and prepare callbacks, so the tests
        // see which items it adds.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsHeaderAndApprovedPhotosAndOpensTappedPhoto() throws Exception {
        // Two approved posts of the owner, one still in moderation and one from another user; only
        // the first two should reach the grid.
        post("1001", "http://store/old.jpg", ReviewdType.Approve, 1000);
        post("1001", "http://store/new.jpg", ReviewdType.Approve, 2000);
        post("1001", "http://store/pending.jpg", ReviewdType.Moderation, 3000);
        post("1002", "http://store/other.jpg", ReviewdType.Approve, 4000);
        MasterProfileActivity profile = openOwnProfile();
        final GridView grid = (GridView) profile.findViewById(R.id.album_grid);
        // Waits for the adapter and also for its last item to be non-null.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItem(grid.getCount() - 1) != null);

        // Position 0 is the profile header, not a photo.
        View header = grid.getAdapter().getView(0, null, grid);
        assertEquals("Ivan", text(header, R.id.master_title));
        assertEquals("ivan@example.com", text(header, R.id.profile_email));
        assertEquals("Blackwork", text(header, R.id.profile_details));
        // The action bar's custom view also shows the master's name.
        assertEquals("Ivan", text(profile.getActionBar().getCustomView(), R.id.author_title));
        // On one's own profile the menu includes the edit and add-work items.
        assertNotNull(menu(profile).findItem(R.id.master_menu_edit));
        assertNotNull(menu(profile).findItem(R.id.master_menu_add_work));

        // With one header and two photos, the first photo is at count minus 2. It is new.jpg, the
        // newer post.
        int first = grid.getCount() - 2;
        grid.performItemClick(grid.getAdapter().getView(first, null, grid), first, first);
        Intent photo = shadowOf(profile).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // PhotoActivity receives every shown URL, newest first, plus the index of the tapped
        // photo. Tapping the next photo gives index 1.
        assertArrayEquals(new String[]{"http://store/new.jpg", "http://store/old.jpg"}, photo.getStringArrayExtra("photo_url"));
        assertEquals(0, photo.getIntExtra("photo_index", -1));
        grid.performItemClick(grid.getAdapter().getView(first + 1, null, grid), first + 1, first + 1);
        assertEquals(1, shadowOf(profile).getNextStartedActivity().getIntExtra("photo_index", -1));
    }

    @Test
    public void noPostsShowsEmptyViewWithAddPhotoOnlyOnOwnProfile() throws Exception {
        MasterProfileActivity profile = openOwnProfile();
        final View empty = profile.findViewById(R.id.profile_empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.profile_add_photo_action).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        // With no posts, the add-photo action starts the camera for result with the
        // master_photo_action action and request code 1.
        assertEquals("master_photo_action", camera.intent.getAction());
        assertEquals(1, camera.requestCode);

        User other = new User("1002", "Olga", null, LoginType.VK, null);
        Application app = RuntimeEnvironment.getApplication();
        // Another user's profile, opened through createIntent, also shows the empty view. There,
        // add-photo is hidden and the menu lacks the edit and add-work items.
        MasterProfileActivity otherProfile = Robolectric.buildActivity(MasterProfileActivity.class,
                MasterProfileActivity.createIntent(app, other)).setup().get();
        final View otherEmpty = otherProfile.findViewById(R.id.profile_empty_view);
        waitFor(() -> otherEmpty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, otherProfile.findViewById(R.id.profile_add_photo_action).getVisibility());
        assertNull(menu(otherProfile).findItem(R.id.master_menu_edit));
        assertNull(menu(otherProfile).findItem(R.id.master_menu_add_work));
    }

    static GridView grid(MasterProfileActivity activity) {
        return (GridView) activity.findViewById(R.id.album_grid);
    }

    @Test
    public void rotationKeepsGridScrollPositionAndNewProfileStartsAtTop() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten approved posts give the grid room to scroll to position 6.
            post("1001", "http://store/" + i + ".jpg", ReviewdType.Approve, 1000 + i);
        }
        // The grid is scrolled by touch, so the window is in touch mode, as on a phone.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<MasterProfileActivity> controller = Robolectric.buildActivity(MasterProfileActivity.class, intent).setup();
        waitFor(() -> grid(controller.get()).getAdapter() != null);
        grid(controller.get()).setSelection(6);
        waitFor(() -> grid(controller.get()).getFirstVisiblePosition() == 6);
        // recreate destroys the activity and rebuilds it from saved state, as a rotation does. The
        // rebuilt grid must start at position 6 again.
        controller.recreate();
        waitFor(() -> grid(controller.get()).getAdapter() != null && grid(controller.get()).getChildCount() > 0);
        assertEquals(6, grid(controller.get()).getFirstVisiblePosition());

        // A new activity started with the same intent has no saved state, so its grid must start
        // at the top.
        MasterProfileActivity opened = Robolectric.buildActivity(MasterProfileActivity.class, intent).setup().get();
        waitFor(() -> grid(opened).getAdapter() != null && grid(opened).getChildCount() > 0);
        assertEquals(0, grid(opened).getFirstVisiblePosition());
    }

    @Test
    public void editOpensPrefilledWizardAndUpdatesTheMaster() throws Exception {
        MasterProfileActivity profile = openOwnProfile();
        shadowOf(profile).clickMenuItem(R.id.master_menu_edit);
        // With VK out of reach, the location's names come from the profile.
        System.setProperty("vk.api.url", "http://127.0.0.1:1/method/");
        // The wizard is opened with the intent started by the edit item, so it is prefilled from
        // the current master.
        ActivityController<MasterWizardActivity> controller = Robolectric.buildActivity(MasterWizardActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        final MasterWizardActivity wizard = controller.get();
        // Waits until the country and city fields show the profile's own names.
        waitFor(() -> text(wizard.getWindow().getDecorView(), R.id.wizard_country).equals("Russia")
                && text(wizard.getWindow().getDecorView(), R.id.wizard_city).equals("Moscow"));
        ((EditText) wizard.findViewById(R.id.wizard_name)).setText("Ivan K");
        // Two next clicks move from the name page, past one page, to the details page.
        wizard.findViewById(R.id.next_button).performClick();
        wizard.findViewById(R.id.next_button).performClick();
        ((EditText) wizard.findViewById(R.id.wizard_details)).setText("Dotwork");
        // A rotation keeps the edits, the name's page among them, which is no longer shown.
        controller.recreate();
        // After recreate, the button is looked up on the new activity instance.
        View next = controller.get().findViewById(R.id.next_button);
        next.performClick();
        // A fix at the Kyiv point is set and the GPS service run between the last two clicks. The
        // saved latitude later matches this fix, not the profile's old location.
        MasterListTest.setLocation(new double[]{30.5, 50.45});
        MasterListTest.runStarted(GPSLocationService.class);
        next.performClick();

        // The profile's title changes to the new name before MasterUserService has run.
        assertEquals("Ivan K", text(profile.getActionBar().getCustomView(), R.id.author_title));
        // The datastore changes only once the service runs. There is still one user, with the
        // edited name and details and the unchanged city and country.
        MasterListTest.runStarted(MasterUserService.class);
        List<User> saved = MorphiaHelper.getInstance().getDatastore().createQuery(User.class).asList();
        assertEquals(1, saved.size());
        assertEquals("Ivan K", saved.get(0).getName());
        assertEquals("Dotwork", saved.get(0).getDetails());
        assertEquals("Moscow", saved.get(0).getCity());
        assertEquals("Russia", saved.get(0).getCountry());
        assertEquals(50.45, saved.get(0).getLocation().getCoordinates()[1], 0.001);
    }
}
