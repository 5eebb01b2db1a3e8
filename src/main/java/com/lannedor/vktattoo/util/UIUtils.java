/*
 * Screen and theme measurement helpers: pixel width, dp-to-pixel conversion, a large-screen test,
 * and the theme's action bar and window title heights. Each value is derived fresh from the given
 * Context on every call.
 */
package com.lannedor.vktattoo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class UIUtils {
    /**
     * One-element attribute arrays are reused across calls, so obtainStyledAttributes reads index
     * 0 without a new array being allocated each time.
     */
    private static final int[] actionBarSizeAttrs = new int[] { android.R.attr.actionBarSize };
    private static final int[] windowTitleSizeAttrs = new int[] { android.R.attr.windowTitleSize };

    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Multiplies by display density and truncates toward zero. At density 1.5, 10 dp gives 15 px,
     * and 3 dp gives 4.5, returned as 4.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return (int)(dp * metrics.density);
    }

    public static boolean isLargeScreen(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config!=null){
            // Masks out the size bits before comparing, so both large and xlarge layouts count as
            // large.
            return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return false;
    }

    /**
     * Resolves the theme's actionBarSize in pixels, truncated to int. Returns 0 when the context
     * or theme is null or the attribute is unset. recycle hands the TypedArray back to its pool
     * and must follow the read.
     */
    public static int getActionBarSize(Context context){
        int size = 0;
        if (context!=null){
            Resources.Theme theme = context.getTheme();
            if (theme!=null){
                TypedArray typedArray = theme.obtainStyledAttributes(actionBarSizeAttrs);
                if (typedArray!=null){
                    size = (int) typedArray.getDimension(0, 0);
                    typedArray.recycle();
                }
            }
        }
        return size;
    }

    public static int getWindowTitleSize(Context context){
        int size = 0;
        if (context!=null){
            Resources.Theme theme = context.getTheme();
            if (theme!=null){
                TypedArray typedArray = theme.obtainStyledAttributes(windowTitleSizeAttrs);
                if (typedArray!=null){
                    size = (int) typedArray.getDimension(0, 0);
                    typedArray.recycle();
                }
            }
        }
        return size;
    }
}
