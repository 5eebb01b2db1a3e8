/*
 * Drives the sign-in screens end to end under Robolectric. HomeActivity's menu opens
 * LoginActivity, whose buttons start the VK, Instagram, Facebook and Twitter flows; the resulting
 * user is saved to settings and then upserted into the Morphia datastore by InsertUserService.
 * Activities are chained by hand: each started-for-result intent is taken and its result fed back
 * with receiveResult. Started services are not run on their own, so runInsertUserService drains
 * the started-service queue and runs the service. The VK tests also check the group-join dialog
 * and membership through groups.isMember, and sign-out is checked by counting LoginEvents on the
 * default EventBus.
 */
package com.lannedor.vktattoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lannedor.vktattoo.data.LoginType;
import com.lannedor.vktattoo.data.User;
import com.lannedor.vktattoo.events.LoginEvent;
import com.lannedor.vktattoo.services.InsertUserService;
import com.lannedor.vktattoo.ui.ASNEHelperActivity;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.LoginActivity;
import com.lannedor.vktattoo.ui.VkLoginActivity;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import org.junit.Test;
import org.mongodb.morphia.Datastore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in from the home menu (VK, Instagram, Facebook, Twitter) and sign-out.
 */
public class LoginTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void vkSignInFromMenuStoresUserAndJoinsGroup() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // While signed out, the menu item shows the login string. menuLoginTitle re-runs
        // onPrepareOptionsMenu, so the title always reflects the current state.
        assertEquals(app.getString(R.string.login), menuLoginTitle(home));
        shadowOf(home).clickMenuItem(R.id.menu_login);
        IntentForResult loginStart = shadowOf(home).getNextStartedActivityForResult();
        // HomeActivity is expected to start LoginActivity for result with request code 4.
        assertEquals(4, loginStart.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginStart.intent).setup().get();
        TextView headline = (TextView) login.findViewById(R.id.sign_upload);
        assertEquals(app.getString(R.string.login_message), headline.getText().toString());
        // The headline must carry a custom typeface rather than the platform default.
        assertTrue(headline.getTypeface() != null && headline.getTypeface() != Typeface.DEFAULT);

        // Signs in as user 1002, who is not in the datastore beforehand.
        User stored = signInVk(login, 1002);
        assertEquals("Ivan Petrov", stored.getName());
        // The stored photo path ends with one built from the user id, and settings hold the same
        // URL and the token from the redirect.
        assertTrue(stored.getPhoto().endsWith("/photo/user1002.png"));
        assertEquals(stored.getPhoto(), SettingsManager.getUserPhoto(login));
        assertEquals("vk-token-1002", SettingsManager.getToken(login));

        // not a member yet: the join question; yes joins through groups.join
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.join_vk_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Membership is read back over HTTP with groups.isMember rather than from app state.
        waitFor(() -> isMember(1002));
        // After the dialog is answered, the login screen finishes with RESULT_OK.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Hands the result to HomeActivity as the framework would. Home should then show the login
        // message and switch the menu title to logout.
        shadowOf(home).receiveResult(loginStart.intent, Activity.RESULT_OK, null);
        waitFor(() -> HomeStartTest.texts(home.getWindow().getDecorView()).contains(app.getString(R.string.message_login)));
        assertEquals(app.getString(R.string.logout), menuLoginTitle(home));
    }

    @Test
    public void secondVkSignInOfMemberUpdatesUserAndEndsAtOnce() throws Exception {
        // User 1001 already exists with an old name and photo, so sign-in must update that
        // document. signInVk asserts that exactly one document exists for the id.
        datastore().save(new User("1001", "Old Name", null, LoginType.VK, "http://old/photo.png"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        User stored = signInVk(login, 1001);
        assertEquals("Anna Smirnova", stored.getName());
        assertTrue(stored.getPhoto().endsWith("/photo/user1001.png"));
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // No join dialog is shown; the screen finishes straight away.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void instagramUserIsSavedAndInserted() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_instagram).performClick();
        IntentForResult start = shadowOf(login).getNextStartedActivityForResult();
        // Instagram sign-in goes through ASNEHelperActivity with request code 1.
        assertEquals(1, start.requestCode);
        ASNEHelperActivity helper = Robolectric.buildActivity(ASNEHelperActivity.class, start.intent).setup().get();
        ((EditText) helper.findViewById(R.id.asne_name)).setText("inkfan");
        // The name typed into the helper becomes the user id, as the settings check below shows.
        helper.findViewById(R.id.asne_ok).performClick();
        // The helper's own result code and intent are passed back to LoginActivity, which then
        // writes the user to settings.
        shadowOf(login).receiveResult(start.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());

        assertEquals("inkfan", SettingsManager.getUserId(login));
        assertEquals(LoginType.Instagram, SettingsManager.getLoginType(login));
        // Settings are written before the service runs; the datastore holds the user only once the
        // service has run.
        runInsertUserService();
        User stored = datastore().createQuery(User.class).field("userId").equal("inkfan").get();
        assertEquals(LoginType.Instagram, stored.getType());
        // After Instagram sign-in, the join dialog uses its own title string.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.join_instagram_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void facebookAndTwitterButtonsRunTheirCallbacksWithoutCrashing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook).performClick();
        // With no user, the Facebook callback only logs. The test waits for that log line to
        // appear.
        waitFor(() -> logged("facebook callback; user is null"));
        // Twitter's sign-in goes to its service, which can't be reached here: the click must not
        // crash the screen while it fails in the background.
        login.findViewById(R.id.login_twitter).performClick();
        waitFor(() -> true);
        // The screen stays open and no user id is saved.
        assertFalse(login.isFinishing());
        assertNull(SettingsManager.getUserId(login));
    }

    @Test
    public void logoutClearsUserKeepsAppFlagsAndPostsLoginEvent() throws Exception {
        // A signed-in VK user plus the rate-dialog flag, so that user data and app flags can be
        // told apart after logout.
        SettingsManager.saveUser(app, new User("1003", "Olga", "vk-token-1003", LoginType.VK, null));
        SettingsManager.setRateDialogShown(app);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(app.getString(R.string.logout), menuLoginTitle(home));
        Events events = new Events();
        // Registered only around the click and unregistered in finally, so a failing click leaves
        // no subscriber on the shared default bus.
        EventBus.getDefault().register(events);
        try {
            shadowOf(home).clickMenuItem(R.id.menu_login);
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // The count is read right after the click, so the logout must post exactly one LoginEvent
        // synchronously.
        assertEquals(1, events.count);
        assertNull(SettingsManager.getUserId(app));
        assertNull(SettingsManager.getToken(app));
        assertTrue(SettingsManager.isRateDialogShown(app));
        assertEquals(app.getString(R.string.login), menuLoginTitle(home));
        // Logging out must not start LoginActivity.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    /**
     * Subscriber for the default EventBus. greenrobot EventBus 2 finds handlers by the public
     * onEvent name and its parameter type, so the method's name and signature matter.
     */
    public static class Events {
        /**
         * Number of LoginEvents received while the subscriber was registered.
         */
        int count;

        public void onEvent(LoginEvent event) {
            count++;
        }
    }

    /** Signs in through VkLoginActivity's redirect and returns the user InsertUserService stored. */
    private User signInVk(LoginActivity login, long userId) throws Exception {
        // VK sign-in starts VkLoginActivity for result with request code 0.
        login.findViewById(R.id.login_vk).performClick();
        IntentForResult start = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(0, start.requestCode);
        VkLoginActivity vkLogin = Robolectric.buildActivity(VkLoginActivity.class, start.intent).setup().get();
        // The WebView is expected to be the first child of android.R.id.content.
        WebView web = (WebView) ((ViewGroup) vkLogin.findViewById(android.R.id.content)).getChildAt(0);
        // The OAuth redirect is passed to the client's shouldOverrideUrlLoading to deliver the
        // token and user id. The token is vk-token followed by the id, so later checks can match
        // it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://oauth.vk.com/blank.html#access_token=vk-token-" + userId + "&expires_in=0&user_id=" + userId);
        // Handling the redirect must finish VkLoginActivity immediately.
        assertTrue(vkLogin.isFinishing());
        shadowOf(login).receiveResult(start.intent, shadowOf(vkLogin).getResultCode(), shadowOf(vkLogin).getResultIntent());
        runInsertUserService();
        // userId is queried as a String, so the long id is converted first.
        List<User> users = datastore().createQuery(User.class).field("userId").equal("" + userId).asList();
        // Exactly one document per id; a second one would mean the service inserted again instead
        // of updating.
        assertEquals(1, users.size());
        return users.get(0);
    }

    /** Waits for the app to start InsertUserService and runs it as the system would. */
    private void runInsertUserService() throws Exception {
        // A one-element array lets the lambda record the intent it finds, since captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each poll drains the whole started-service queue. It keeps the last
            // InsertUserService intent and discards services of other classes.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(InsertUserService.class.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        // Runs the service synchronously with the exact intent the app sent.
        Robolectric.buildIntentService(InsertUserService.class, started[0]).create().handleIntent();
    }

    private static Datastore datastore() {
        return MorphiaHelper.getInstance().getDatastore();
    }

    private static String menuLoginTitle(HomeActivity home) {
        Menu menu = shadowOf(home).getOptionsMenu();
        assertNotNull(menu);
        // Re-runs onPrepareOptionsMenu so the title reflects the current sign-in state, not the
        // state when the menu was created.
        home.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_login).getTitle().toString();
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by substring across all log entries captured by Robolectric, skipping
            // entries with no message.
            if (item.msg != null && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMember(long userId) throws Exception {
        try (InputStream in = new URL(vk.getUrl() + "/method/groups.isMember?group_id=YOUR_VK_GROUP_ID&user_id="
                + userId).openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token. Membership means
            // the body contains a response of 1.
            return new Scanner(in).useDelimiter("\\A").next().contains("\"response\":1");
        }
    }
}
