/*
 * Checks that Gallery and Category survive a Parcel round trip through their CREATORs, and that
 * DBHelper keeps at most one favourite record per URL, against the database AppTest empties before
 * each test.
 */
package com.lannedor.vktattoo;

import android.app.Application;
import android.os.Parcel;

import com.lannedor.vktattoo.data.Album;
import com.lannedor.vktattoo.data.Category;
import com.lannedor.vktattoo.data.CategoryConfig;
import com.lannedor.vktattoo.data.Gallery;
import com.lannedor.vktattoo.util.DBHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the catalog and favourites rest on: a gallery keeps its albums, cover and its
 * category's subtitle through a Parcel, a Category reads its galleries back, and a favourite is
 * stored once and removed again.
 */
public class CatalogRulesTest extends AppTest {

    /**
     * Rewinding to position 0 is needed because createFromParcel reads from the current position,
     * which after writing is at the end.
     */
    static Parcel parcelOf(Gallery gallery) {
        Parcel parcel = Parcel.obtain();
        gallery.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void galleryAndCategoryParcelAlbumsAndSubtitles() {
        Category bodyParts = CategoryConfig.getInstance().getCategories(RuntimeEnvironment.getApplication())
                .get(0).getCategories().get(0);
        Gallery breast = bodyParts.getGalleries().get(3);
        assertEquals("Tattoos", breast.getSubtitle());
        Gallery copy = Gallery.CREATOR.createFromParcel(parcelOf(breast));
        assertEquals("Breast", copy.getTitle());
        assertEquals("Tattoos", copy.getSubtitle());
        assertEquals(2, copy.getAlbums().size());
        assertEquals(26776509L, copy.getAlbums().get(1).getOwnerId());
        assertEquals(171101885L, copy.getAlbums().get(1).getAlbumId());
        assertEquals(breast.getCoverResId(), copy.getCoverResId());
        // Adding to the copy takes its album list from 2 to 3, so the list read back from the
        // parcel accepts new albums.
        copy.addAlbum(new Album(1, 2));
        assertEquals(3, copy.getAlbums().size());

        // The fields are written by hand in the order Category.CREATOR must read them: name,
        // subtitle, then the gallery list; the nested gallery keeps its subtitle and albums.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Body parts");
        parcel.writeString("Tattoos");
        parcel.writeList(Arrays.asList(breast));
        parcel.setDataPosition(0);
        Category category = Category.CREATOR.createFromParcel(parcel);
        assertEquals("Body parts", category.getName());
        assertEquals("Tattoos", category.getGalleries().get(0).getSubtitle());
        assertEquals(171312338L, category.getGalleries().get(0).getAlbums().get(0).getAlbumId());
    }

    @Test
    public void favouriteIsStoredOnceAndRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        String url = vk.getUrl() + "/photo/hip1.png";
        assertFalse(DBHelper.isFavorite(app, url));
        DBHelper.updateFavorite(app, url, true);
        // The repeated store must not add a second record, so the count stays at 1.
        DBHelper.updateFavorite(app, url, true);
        assertEquals(1, DBHelper.getFavoritePhotoUrls(app).length);
        assertTrue(DBHelper.isFavorite(app, url));
        // Storing false removes the record, leaving no favourites at all.
        DBHelper.updateFavorite(app, url, false);
        assertFalse(DBHelper.isFavorite(app, url));
        assertEquals(0, DBHelper.getFavoritePhotoUrls(app).length);
    }
}
