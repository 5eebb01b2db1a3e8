package com.lannedor.vktattoo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lannedor.vktattoo.ui.FavoritesFragment;
import com.lannedor.vktattoo.ui.FilterStreamFragment;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.PhotoActivity;
import com.lannedor.vktattoo.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3, jobs 4 and 5: Favorites from the drawer, and what HomeActivity does across starts
 * (rate dialog, About, the remembered drawer position).
 */
public class HomeTest extends AppTest {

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

        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("photo_index", -1));
        assertArrayEquals(new String[]{newer, older}, intent.getStringArrayExtra("photo_url"));
        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class, intent);
        controller.pause();
        photo.setup();
        waitFor(() -> PhotoTest.favoriteItem(photo.get()) != null);
        assertEquals("2/2", photo.get().getActionBar().getTitle());
        shadowOf(photo.get()).clickMenuItem(R.id.photo_favorite);
        photo.pause();
        controller.resume();
        assertEquals(1, favoritesGrid(home).getAdapter().getCount());
        assertEquals(newer, favoritesGrid(home).getAdapter().getItem(0));
    }

    @Test
    public void rateDialogOnSecondStartAboutAndDrawerPosition() throws Exception {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> true);
        assertNull(first.get().getFragmentManager().findFragmentByTag("dialog_rate"));
        clickDrawer(first.get(), 3);
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = second.get();
        waitFor(() -> home.getFragmentManager().findFragmentByTag("dialog_rate") != null);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertEquals("Favorites", home.getActionBar().getTitle());
        DialogFragment rate = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog_rate");
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lannedor.vktattoo", market.getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_about);
        assertEquals(market.getDataString(), shadowOf(home).getNextStartedActivity().getDataString());
        second.pause().stop().destroy();

        HomeActivity third = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> true);
        assertNull(third.getFragmentManager().findFragmentByTag("dialog_rate"));
    }

    @Test
    public void rotationKeepsScreenThenCatalogShowsSpinner() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        clickDrawer(controller.get(), 3);
        waitFor(() -> true);
        controller.recreate();
        HomeActivity home = controller.get();
        waitFor(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertEquals("Favorites", home.getActionBar().getTitle());
        clickDrawer(home, 1);
        waitFor(() -> CatalogTest.galleryGrid(home) != null);
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, home.getActionBar().getNavigationMode());
        assertTrue(HomeStartTest.texts(home.findViewById(R.id.home_tabs)).contains("Body parts"));
    }

    @Test
    public void streamAfterCatalogCoversIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> CatalogTest.galleryGrid(home) != null);
        clickDrawer(home, 0);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(FilterStreamFragment.class.getName()) != null);
        View stream = (View) home.findViewById(R.id.pagerTabStrip).getParent();
        assertEquals(PixelFormat.OPAQUE, stream.getBackground().getOpacity());
    }
}
