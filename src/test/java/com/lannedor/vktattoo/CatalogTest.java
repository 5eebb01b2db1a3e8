/*
 * Drives HomeActivity and AlbumActivity under Robolectric against the servers AppTest starts,
 * using waitFor to let background loads post their results to the main looper. openAlbum is the
 * shared step: it clicks a gallery, takes the intent HomeActivity asked to start, and builds the
 * AlbumActivity from it.
 */
package com.lannedor.vktattoo;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.GridView;

import com.lannedor.vktattoo.data.Gallery;
import com.lannedor.vktattoo.ui.AlbumActivity;
import com.lannedor.vktattoo.ui.GalleryArrayAdapter;
import com.lannedor.vktattoo.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalog's spinner, tabs and gallery grid, and AlbumActivity
 * loading a gallery's albums from the VK stand-in.
 */
public class CatalogTest extends AppTest {

    static GridView galleryGrid(HomeActivity activity) {
        // Null until the catalog's grid is inflated, which is why the tests wait for a non-null
        // result.
        return (GridView) activity.findViewById(R.id.gallery_grid);
    }

    @Test
    public void spinnerSwitchesCategoriesTabsAndGalleries() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> galleryGrid(activity) != null);
        ActionBar actionBar = activity.getActionBar();
        // Two spinner entries with the first selected, and three tabs for that first category.
        assertEquals(2, actionBar.getNavigationItemCount());
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        List<String> tabs = HomeStartTest.texts(activity.findViewById(R.id.home_tabs));
        assertEquals("[Body parts, Styles, Themes]", tabs.toString());
        GalleryArrayAdapter adapter = (GalleryArrayAdapter) galleryGrid(activity).getAdapter();
        assertEquals("Hip", adapter.getItem(0).getTitle());
        assertEquals(R.drawable.a09h2fuvhlt0, adapter.getItem(0).getCoverResId());
        assertTrue(HomeStartTest.texts(galleryGrid(activity)).contains("Side"));
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());

        // Selecting spinner entry 1 replaces the tabs; the wait is on a tab only that category
        // has.
        actionBar.setSelectedNavigationItem(1);
        waitFor(() -> HomeStartTest.texts(activity.findViewById(R.id.home_tabs)).contains("Flash and illustration"));
        assertEquals("Eyes", ((Gallery) galleryGrid(activity).getAdapter().getItem(0)).getTitle());
    }

    /** Taps gallery i of the first tab and opens the AlbumActivity it asks for; waits for its grid. */
    static AlbumActivity openAlbum(HomeActivity home, int i) throws Exception {
        GridView grid = galleryGrid(home);
        // The view passed is child 0 whatever i is; position and id both carry i to the click
        // listener.
        grid.performItemClick(grid.getChildAt(0), i, i);
        // Under Robolectric a started activity is only recorded, so it is built here from the
        // recorded intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // The grid is read only once the loading view is GONE, the sign that the fetch has ended.
        waitFor(() -> album.findViewById(R.id.loading).getVisibility() == android.view.View.GONE);
        return album;
    }

    static int photoCount(AlbumActivity album) {
        return ((GridView) album.findViewById(R.id.album_grid)).getAdapter().getCount();
    }

    @Test
    public void galleryOpensAlbumWithPhotosOfAllItsAlbums() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> galleryGrid(home) != null);
        AlbumActivity hip = openAlbum(home, 0);
        assertEquals("Hip", hip.getActionBar().getTitle());
        GridView grid = (GridView) hip.findViewById(R.id.album_grid);
        // Hip yields three photos, and the adapter's items are photo URLs served by the vk server.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(vk.getUrl() + "/photo/hip2.png", grid.getAdapter().getItem(1));
        // Breast has two albums: 2 + 1 photos, in album order.
        AlbumActivity breast = openAlbum(home, 3);
        assertEquals(3, photoCount(breast));
        assertEquals(vk.getUrl() + "/photo/breast3.png",
                ((GridView) breast.findViewById(R.id.album_grid)).getAdapter().getItem(2));
        // Stomach's album is unknown to VK: an empty grid.
        assertEquals(0, photoCount(openAlbum(home, 4)));
    }
}
