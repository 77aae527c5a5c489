/*
 * Prepares bitmaps for map markers. It rotates an icon, layers a ring over a base by handing both
 * to DrawableUtils.applyOverlay, and draws a drawable into a bitmap. It also gives out a fixed
 * redraw delay in milliseconds for callers to schedule by.
 */
package ru.zenrenix.taxophone.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps for the Google map's markers.
 */
public final class MapUtils {

    /**
     * Milliseconds before a marker without a queued point is looked at again.
     */
    private static final long REDRAW_DELAY_MS = 1000;

    private MapUtils() {
    }

    /**
     * The icon turned by the angle (degrees clockwise); null stays null.
     */
    public static Bitmap getRotatedBitmap(Bitmap icon, float degrees) {
        if (icon == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With a rotation that is not a right angle, the result is larger than the icon so that it
        // holds the turned corners.
        return Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
    }

    /**
     * The ring drawn centred over the base; the result is as large as the larger of the two.
     */
    public static Bitmap overlay(Bitmap base, Bitmap ring) {
        return DrawableUtils.applyOverlay(base, ring);
    }

    /**
     * The drawable drawn into a bitmap of its own size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned rather than a copy, so callers must not recycle or
        // change it while the drawable is in use.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1 and end up as a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static long getRedrawDelay() {
        return REDRAW_DELAY_MS;
    }
}
