/*
 * Drives PhotoActivity the way the catalog reaches it: HomeActivity is built, the first album is
 * opened, a grid cell is clicked, and the intent from that click builds the photo activity. The
 * tests check the "position/total" action-bar title as the ViewPager moves, and the favourite star
 * switching both DBHelper's record and its icon. They also check the share chooser carrying the
 * photo URL, and the download toast for a saved file, a missing photo and unwritable storage.
 */
package com.lannedor.vktattoo;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.GridView;

import com.lannedor.vktattoo.ui.AlbumActivity;
import com.lannedor.vktattoo.ui.HomeActivity;
import com.lannedor.vktattoo.ui.PhotoActivity;
import com.lannedor.vktattoo.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PhotoActivity opened from an album, its title, favourite, share and download.
 */
public class PhotoTest extends AppTest {

    /** Opens the Hip gallery from the catalog and taps photo i; returns the PhotoActivity opened. */
    static PhotoActivity openHipPhoto(int i) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> CatalogTest.galleryGrid(home) != null);
        AlbumActivity album = CatalogTest.openAlbum(home, 0);
        GridView grid = (GridView) album.findViewById(R.id.album_grid);
        // Position and id are both i and no view is passed. The album's click handling records a
        // PhotoActivity start, which is read back and built by hand.
        grid.performItemClick(null, i, i);
        Intent intent = shadowOf(album).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // Waiting for favoriteItem means the options menu exists before tests click its items or
        // read the star's icon.
        waitFor(() -> favoriteItem(photo) != null);
        return photo;
    }

    /** The action bar's star (PhotoActivity doesn't call super.onCreateOptionsMenu, so Robolectric keeps no menu). */
    static MenuItem favoriteItem(PhotoActivity activity) throws Exception {
        // The name must match PhotoActivity's private field; if it is renamed there,
        // getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field field = PhotoActivity.class.getDeclaredField("favoriteItem");
        field.setAccessible(true);
        return (MenuItem) field.get(activity);
    }

    static int iconOf(PhotoActivity activity) throws Exception {
        // Returns the resource id the star's current drawable was created from, which the tests
        // compare with the default and activated favourite icons.
        return shadowOf(favoriteItem(activity).getIcon()).getCreatedFromResId();
    }

    @Test
    public void photoTitleFavouriteAndShare() throws Exception {
        PhotoActivity activity = openHipPhoto(1);
        // Photo index 1 was tapped, so the URL of hip2 is the one shown and acted on.
        String url = vk.getUrl() + "/photo/hip2.png";
        // The title is the one-based position over the count: index 1 of three photos gives 2/3,
        // and it follows setCurrentItem both forward and back.
        assertEquals("2/3", activity.getActionBar().getTitle());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.photo_pager)).setCurrentItem(2);
        assertEquals("3/3", activity.getActionBar().getTitle());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.photo_pager)).setCurrentItem(1);
        assertEquals("2/3", activity.getActionBar().getTitle());

        assertEquals(R.drawable.ic_title_favorites_default, iconOf(activity));
        // The first click stores the shown URL as a favourite and switches to the activated icon;
        // the second click removes it and restores the default icon.
        shadowOf(activity).clickMenuItem(R.id.photo_favorite);
        assertTrue(DBHelper.isFavorite(activity, url));
        assertEquals(R.drawable.ic_title_favorites_activated, iconOf(activity));
        shadowOf(activity).clickMenuItem(R.id.photo_favorite);
        assertFalse(DBHelper.isFavorite(activity, url));
        assertEquals(R.drawable.ic_title_favorites_default, iconOf(activity));

        shadowOf(activity).clickMenuItem(R.id.photo_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent under EXTRA_INTENT, and that intent's
        // text must contain the photo URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }

    @Test
    public void downloadSavesPhotoOrToastsError() throws Exception {
        PhotoActivity activity = openHipPhoto(0);
        shadowOf(activity).clickMenuItem(R.id.photo_download);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Formatting the message with an empty argument gives the text before the path, so the
        // remainder of the toast is the saved file's path.
        String prefix = activity.getString(R.string.msg_file_downloaded, "");
        assertTrue(text, text.startsWith(prefix));
        File file = new File(text.substring(prefix.length()));
        // A non-empty file shows that bytes were actually written, not just that a path was
        // reported.
        assertTrue(file.length() > 0);

        // Clearing the last toast makes the next wait see only the toast from this attempt.
        ShadowToast.reset();
        Intent intent = new Intent(activity, PhotoActivity.class)
                .putExtra("photo_url", new String[]{vk.getUrl() + "/nothing/here.png"});
        PhotoActivity failing = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        shadowOf(failing).clickMenuItem(R.id.photo_download);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_error_download), ShadowToast.getTextOfLatestToast());

        // no external storage: the photo is fetched, but its file can't be written
        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "no/storage").toPath());
        // This reuses the first activity, whose photo downloaded earlier, so only the write step
        // differs from the success case.
        shadowOf(activity).clickMenuItem(R.id.photo_download);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_error_download), ShadowToast.getTextOfLatestToast());
    }
}
