/*
 * Starts HomeActivity as the launcher does, with native graphics so the decor view can be drawn
 * into a bitmap. It prints the action bar, drawer and screen texts and writes target/home.png
 * before asserting on the drawer entries and the catalog. texts is reused by the other tests: a
 * depth-first walk that collects the non-empty text of visible views.
 */
package com.lannedor.vktattoo;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannedor.vktattoo.data.CategoryConfig;
import com.lannedor.vktattoo.data.NavigationItem;
import com.lannedor.vktattoo.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: HomeActivity as the launcher opens it, printing what the screen shows and saving a
 * screenshot to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest extends AppTest {

    @Test
    public void startShowsDrawerAndCatalog() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A condition that is already true still idles the main looper once, running work posted
        // during setup.
        waitFor(() -> true);
        ActionBar actionBar = activity.getActionBar();
        ListView drawer = (ListView) activity.findViewById(R.id.slider_list);
        List<String> drawerTexts = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            drawerTexts.add(((NavigationItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        View content = activity.findViewById(R.id.container);
        // In list mode the line names the selected category, otherwise the action bar's title.
        System.out.println("Action bar: " + (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                ? "spinner " + CategoryConfig.getInstance().getCategories(activity).get(actionBar.getSelectedNavigationIndex())
                : actionBar.getTitle()));
        System.out.println("Drawer: " + drawerTexts);
        System.out.println("Screen: " + texts(content));
        screenshot(activity.getWindow().getDecorView(), new File("target/home.png"));

        assertEquals("[Stream, Catalog, Masters, Favorites]", drawerTexts.toString());
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Tattoos"));
        assertTrue(texts(activity.findViewById(R.id.home_tabs)).contains("Body parts"));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, and a null root yields an empty list, so callers
        // can pass findViewById results that may be absent.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view's own text comes before its children's, and children are visited in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // Width 0 means the view was never laid out, and nothing is written then.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The parent directory is created first, since opening the stream needs it to exist.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
