/*
 * Exercises HomeActivity's drawer screens over several activity lifetimes. It covers the
 * favourites list and removal through PhotoActivity, the rate dialog with About and the remembered
 * drawer position, and recreation keeping spinner, tab and screen. ActivityController lets each
 * test pause, resume, recreate and destroy activities itself, and waitFor lets posted work run
 * between steps.
 */
package com.lannedor.vktattoo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.lannedor.vktattoo.ui.FavoritesFragment;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.PhotoActivity;
import com.lannedor.vktattoo.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favorites from the drawer, and what HomeActivity does across starts
 * (rate dialog, About, the remembered drawer position).
 */
public class HomeTest extends AppTest {

    /**
     * Position 0 is Stream, 1 Catalog and 3 Favorites, as the titles asserted in the tests show;
     * the view argument is null.
     */
    static void clickDrawer(HomeActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.slider_list);
        drawer.performItemClick(null, position, position);
    }

    static GridView favoritesGrid(HomeActivity activity) {
        return (GridView) activity.findViewById(R.id.album_grid);
    }

    @Test
    public void favoritesListOpenAndRemove() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String older = vk.getUrl() + "/photo/hip1.png";
        String newer = vk.getUrl() + "/photo/hip2.png";
        // Stored older first, newer second; the grid lists newer at 0, so the newest favourite
        // comes first.
        DBHelper.updateFavorite(app, older, true);
        DBHelper.updateFavorite(app, newer, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        clickDrawer(home, 3);
        waitFor(() -> favoritesGrid(home) != null && favoritesGrid(home).getAdapter() != null);
        assertEquals("Favorites", home.getActionBar().getTitle());
        GridView grid = favoritesGrid(home);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, grid.getAdapter().getItem(0));

        // Tapping position 1 sends the whole list in grid order plus the tapped index.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("photo_index", -1));
        assertArrayEquals(new String[]{newer, older}, intent.getStringArrayExtra("photo_url"));
        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class, intent);
        // Home is paused before the photo screen starts and resumed after it, as when one activity
        // covers another; the resume is what refreshes the grid.
        controller.pause();
        photo.setup();
        waitFor(() -> PhotoTest.favoriteItem(photo.get()) != null);
        // Index 1 of two shows as 2/2.
        assertEquals("2/2", photo.get().getActionBar().getTitle());
        // The photo shown is the older favourite, so this menu item removes it, leaving only
        // newer.
        shadowOf(photo.get()).clickMenuItem(R.id.photo_favorite);
        photo.pause();
        controller.resume();
        // The grid reflects the removal on resume, with no new drawer click.
        assertEquals(1, favoritesGrid(home).getAdapter().getCount());
        assertEquals(newer, favoritesGrid(home).getAdapter().getItem(0));
    }

    @Test
    public void rateDialogOnSecondStartAboutAndDrawerPosition() throws Exception {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> true);
        // No rate dialog on the first start.
        assertNull(first.get().getFragmentManager().findFragmentByTag("dialog_rate"));
        // Favorites is opened before the destroy so the next start can restore it.
        clickDrawer(first.get(), 3);
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = second.get();
        // The dialog may be added by posted work, so it is waited for rather than looked up at
        // once.
        waitFor(() -> home.getFragmentManager().findFragmentByTag("dialog_rate") != null);
        // The second start opens on Favorites, the screen left on the first.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertEquals("Favorites", home.getActionBar().getTitle());
        DialogFragment rate = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog_rate");
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The positive button starts a VIEW intent with a market URI for the app's own package.
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lannedor.vktattoo", market.getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_about);
        // About opens the same URI.
        assertEquals(market.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
        second.pause().stop().destroy();

        HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        // After the positive answer on the second start, the third start shows no dialog.
        assertNull(third.getFragmentManager().findFragmentByTag("dialog_rate"));
    }

    static List<String> tabs(HomeActivity activity) {
        return HomeStartTest.texts(activity.findViewById(R.id.home_tabs));
    }

    static ViewPager catalogPager(HomeActivity activity) {
        return (ViewPager) activity.findViewById(R.id.home_pager);
    }

    @Test
    public void rotationKeepsScreenCategoryAndTab() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity catalog = controller.get();
        waitFor(() -> CatalogTest.galleryGrid(catalog) != null);
        // Category 1 and its tab 2 are chosen before recreate, and both come back after it.
        catalog.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> tabs(catalog).contains("Flash and illustration"));
        catalogPager(catalog).setCurrentItem(2);
        controller.recreate();
        waitFor(() -> true);
        HomeActivity rotated = controller.get();
        assertEquals(1, rotated.getActionBar().getSelectedNavigationIndex());
        assertTrue(tabs(rotated).contains("Flash and illustration"));
        assertEquals(2, catalogPager(rotated).getCurrentItem());
        // Back on Catalog from another screen, the category starts at its first tab.
        clickDrawer(rotated, 0);
        clickDrawer(rotated, 1);
        waitFor(() -> true);
        assertEquals(0, catalogPager(rotated).getCurrentItem());

        // Stream over Catalog leaves no catalog behind it, across a rotation too.
        clickDrawer(rotated, 0);
        // Waiting for the grid to vanish confirms Stream has replaced the catalog before
        // recreating.
        waitFor(() -> CatalogTest.galleryGrid(rotated) == null);
        controller.recreate();
        HomeActivity stream = controller.get();
        waitFor(() -> true);
        assertEquals("Stream", stream.getActionBar().getTitle());
        assertNull(stream.findViewById(R.id.home_tabs));
        clickDrawer(stream, 1);
        waitFor(() -> CatalogTest.galleryGrid(stream) != null);
        // The stream's pages went with it.
        assertNull(stream.getSupportFragmentManager().findFragmentById(R.id.filter_pager));
        // The chosen category 1 and its tab outlive the catalog's removal and the recreate.
        assertEquals(1, stream.getActionBar().getSelectedNavigationIndex());
        assertTrue(tabs(stream).contains("Flash and illustration"));

        clickDrawer(stream, 3);
        waitFor(() -> true);
        // Favorites too is kept across recreate, and the Catalog reached after it is back in list
        // navigation mode.
        controller.recreate();
        HomeActivity home = controller.get();
        waitFor(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertEquals("Favorites", home.getActionBar().getTitle());
        clickDrawer(home, 1);
        waitFor(() -> CatalogTest.galleryGrid(home) != null);
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, home.getActionBar().getNavigationMode());
    }
}
