package com.lannedor.vktattoo;

import android.app.Application;
import android.os.Looper;

import com.lannedor.vktattoo.stubs.LocalMongo;
import com.lannedor.vktattoo.stubs.PhotoStoreStandIn;
import com.lannedor.vktattoo.stubs.VkApiStandIn;
import com.lannedor.vktattoo.util.MorphiaHelper;
import com.lannedor.vktattoo.util.SettingsManager;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the local MongoDB, the VK API stand-in and the photo store
 * started for it, and the app pointed at them by its settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started once per test class and shared by its tests. The database is emptied before each
     * test.
     */
    protected static LocalMongo mongo;
    protected static VkApiStandIn vk;
    protected static PhotoStoreStandIn photoStore;

    @BeforeClass
    public static void startServers() throws Exception {
        mongo = new LocalMongo();
        mongo.start();
        vk = new VkApiStandIn();
        vk.start();
        photoStore = new PhotoStoreStandIn();
        photoStore.start();
    }

    @AfterClass
    public static void stopServers() {
        mongo.stop();
        vk.stop();
        photoStore.stop();
    }

    /**
     * Each test starts with an empty database, a new event bus and no croutons queued: the bus
     * and Crouton's queue are static and would outlive an earlier test's activities.
     */
    @Before
    public void pointAppAtServers() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the field nulled, the next getDefault() creates a fresh bus.
        bus.set(null, null);
        Crouton.cancelAllCroutons();
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.setDbUrl(app, mongo.getUrl());
        SettingsManager.setPhotoStoreUrl(app, photoStore.getUrl());
        // The VK server is reached through this system property rather than the settings.
        System.setProperty("vk.api.url", vk.getUrl() + "/method/");
        // Dropped only after the settings point at the local MongoDB, so it is the test database
        // that gets emptied.
        MorphiaHelper.getInstance().getDatastore().getDB().dropDatabase();
    }

    /** Runs the main looper until the condition holds (work of background threads lands there). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s and fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Queued main-thread work runs before the check, so waitFor(() -> true) simply drains
            // the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
