/*
 * Reads display metrics and dimensions from the application context's resources on every call, so
 * the values follow configuration changes such as rotation. dpToPx is the common conversion; it
 * serves the bottom panel here and the marker icons in DrawableUtils. The bar heights come from
 * the platform's own dimension resources, looked up by name.
 */
package ru.zenrenix.taxophone.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Screen sizes in pixels, read from the application's resources.
 */
public final class ScreenUtils {

    /**
     * Screens lower than this (in dp) count as small.
     */
    private static final int SMALL_SCREEN_HEIGHT_DP = 640;

    /**
     * Height of the bottom panel (tabs and order button) in dp.
     */
    private static final int BOTTOM_PANEL_HEIGHT_DP = 56;

    private ScreenUtils() {
    }

    private static Resources getResources() {
        return TaxophoneApplication.getAppContext().getResources();
    }

    private static DisplayMetrics getMetrics() {
        return getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 56 dp at density 2.625 gives 147 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getMetrics()));
    }

    public static boolean isSmallScreen() {
        DisplayMetrics metrics = getMetrics();
        // The height is converted back to dp: 1920 px at density 3 is 640 dp, which is not small,
        // while at density 3.5 it is about 549 dp and counts as small.
        return metrics.heightPixels / metrics.density < SMALL_SCREEN_HEIGHT_DP;
    }

    /**
     * 0 when the system reports no navigation bar size.
     */
    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    /**
     * 0 when the system reports no status bar size.
     */
    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getBottomPanelHeight() {
        return dpToPx(BOTTOM_PANEL_HEIGHT_DP);
    }

    private static int getSystemDimension(String name) {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and this turns that into a height
        // of 0.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
