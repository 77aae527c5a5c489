/*
 * Loads drawables from the application context and derives tinted, recoloured and averaged
 * versions of them, and turns drawables and views into bitmaps for map markers. Every drawable
 * passes through getDrawable, which mutates it so that tinting one result does not alter other
 * users of the same resource. The private toBitmap reuses a BitmapDrawable's own bitmap or draws
 * any other drawable at its intrinsic size, and getRecoloredDrawable and getDominantColor read
 * their pixels from it. Marker icons are scaled to a fixed dp height through ScreenUtils and then
 * rotated.
 */
package ru.zenrenix.taxophone.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables, bitmaps and colours from the application's resources.
 */
public final class DrawableUtils {

    /**
     * Height of a crew icon on the map, in dp.
     */
    private static final int MAP_ICON_HEIGHT_DP = 40;

    private DrawableUtils() {
    }

    private static Context getContext() {
        return TaxophoneApplication.getAppContext();
    }

    // region Drawables

    /**
     * A new (mutable) drawable for the resource; null when it cannot be loaded.
     */
    public static Drawable getDrawable(@DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableRes);
        // Without mutate, the drawable would share its constant state with other drawables of the
        // same resource, and a tint set on it would show on those too.
        return drawable != null ? drawable.mutate() : null;
    }

    /**
     * The drawable tinted with the colour resource.
     */
    public static Drawable getTintedDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        // Wrapping lets DrawableCompat apply the tint on older platform versions as well.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), colorRes));
        return drawable;
    }

    /**
     * The drawable tinted with the first colour, and with the second one while pressed.
     */
    public static Drawable getTintedDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes, @ColorRes int pressedColorRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        // State lists match from the top down, so the pressed entry must come before the empty
        // set, which matches every state; in the other order the pressed colour would never be
        // used.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{}},
                new int[]{ContextCompat.getColor(getContext(), pressedColorRes), ContextCompat.getColor(getContext(), colorRes)});
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, colors);
        return drawable;
    }

    /**
     * The drawable with every visible pixel painted in the colour resource, except pixels of
     * keptColor, which stay as they are (e.g. the white of a logo on a grey mark).
     */
    public static Drawable getRecoloredDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes, @ColorInt int keptColor) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return null;
        }
        // For a BitmapDrawable this is its own bitmap, which is only read here; the recoloured
        // pixels go into a new bitmap.
        Bitmap bitmap = toBitmap(drawable);
        int color = ContextCompat.getColor(getContext(), colorRes);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            // The comparison ignores alpha by forcing both colours to full opacity, so a
            // half-transparent pixel of the kept colour still counts as kept; fully transparent
            // pixels are skipped and stay transparent.
            if (alpha != 0 && (pixels[i] | 0xFF000000) != (keptColor | 0xFF000000)) {
                // The new colour takes the pixel's alpha, which keeps antialiased edges: a pixel
                // with alpha 128 becomes the target colour at alpha 128, whatever the colour
                // resource's own alpha is.
                pixels[i] = ColorUtils.setAlphaComponent(color, alpha);
            }
        }
        Bitmap recolored = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new BitmapDrawable(getContext().getResources(), recolored);
    }

    /**
     * Tints the image of the view with the colour (a colour value, not a resource).
     */
    public static void setTint(ImageView imageView, @ColorInt int color) {
        if (imageView != null) {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
        }
    }

    /**
     * Puts the icon at the start of the button's text and sets its background.
     */
    public static void setButtonIcons(Button button, @DrawableRes int iconRes, @DrawableRes int backgroundRes) {
        if (button == null) {
            return;
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(getDrawable(iconRes), null, null, null);
        button.setBackground(getDrawable(backgroundRes));
    }

    /**
     * A plain background of the colour resource with the given opacity (0..1).
     */
    public static Drawable createBackground(@ColorRes int colorRes, float alpha) {
        int color = ContextCompat.getColor(getContext(), colorRes);
        // The fraction scales the colour's own alpha and is clamped to 0..1: a fraction of 0.5 on
        // an opaque colour gives 128 (127.5 rounded), and 1.5 acts as 1.
        int alphaValue = Math.round(Math.max(0f, Math.min(1f, alpha)) * Color.alpha(color));
        return new ColorDrawable(ColorUtils.setAlphaComponent(color, alphaValue));
    }

    // endregion

    // region Bitmaps

    /**
     * A crew icon scaled to the map icon height, keeping its proportions.
     */
    public static Bitmap transform(Bitmap icon) {
        // A null or zero-height icon is returned as it is, which also avoids dividing by zero
        // below.
        if (icon == null || icon.getHeight() == 0) {
            return icon;
        }
        int height = ScreenUtils.dpToPx(MAP_ICON_HEIGHT_DP);
        // The width keeps the aspect ratio: a 60x30 icon at a target height of 120 px gets a width
        // of 240. It is at least 1 px, so createScaledBitmap gets a valid size.
        int width = Math.max(1, Math.round(icon.getWidth() * (float) height / icon.getHeight()));
        return Bitmap.createScaledBitmap(icon, width, height, true);
    }

    /**
     * Draws the view into a bitmap, laying it out first when it has no size yet.
     */
    public static Bitmap toBitmap(View view) {
        // A view that has not been laid out has zero size. Measuring with UNSPECIFIED lets it take
        // the size it wants, and layout fixes it at the origin before drawing.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1x1, since createBitmap rejects a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The base with the overlay drawn over it, both centred; the result is as large as the
     * larger of the two.
     */
    public static Bitmap applyOverlay(Bitmap base, Bitmap overlay) {
        int width = Math.max(base.getWidth(), overlay.getWidth());
        int height = Math.max(base.getHeight(), overlay.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The offsets centre each bitmap: a 40x40 base under a 60x60 overlay is drawn at 10,10,
        // and the overlay at 0,0.
        canvas.drawBitmap(base, (width - base.getWidth()) / 2f, (height - base.getHeight()) / 2f, null);
        canvas.drawBitmap(overlay, (width - overlay.getWidth()) / 2f, (height - overlay.getHeight()) / 2f, null);
        return result;
    }

    /**
     * The crew icon of the resource at map size, turned by the angle (degrees clockwise).
     */
    public static Bitmap getMarkerIcon(@DrawableRes int drawableRes, float angle) {
        // decodeResource yields null for a resource that is not a bitmap, such as a vector;
        // transform passes that null on.
        Bitmap icon = transform(BitmapFactory.decodeResource(getContext().getResources(), drawableRes));
        if (icon == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With a rotation that is not a right angle, the result is larger than the icon so that it
        // holds the turned corners.
        return Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and they are drawn at 1x1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // endregion

    // region Colours

    /**
     * The average colour of the drawable's visible pixels; black when it has none.
     */
    public static int getDominantColor(@DrawableRes int drawableRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable == null) {
            return Color.BLACK;
        }
        // Scaling to 16x16 first limits the work to 256 pixels and lets filtering average
        // neighbouring pixels; fully transparent pixels are then left out of the average.
        Bitmap scaled = Bitmap.createScaledBitmap(toBitmap(drawable), 16, 16, true);
        long red = 0;
        long green = 0;
        long blue = 0;
        int count = 0;
        for (int x = 0; x < scaled.getWidth(); x++) {
            for (int y = 0; y < scaled.getHeight(); y++) {
                int pixel = scaled.getPixel(x, y);
                if (Color.alpha(pixel) == 0) {
                    continue;
                }
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        // Integer division truncates each channel, and Color.rgb makes the result fully opaque.
        return count == 0 ? Color.BLACK : Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /**
     * Perceived brightness from 0 (black) to 255 (white).
     */
    public static double getLuminance(@ColorInt int color) {
        // The weights sum to 1, so white gives 0.299·255 + 0.587·255 + 0.114·255 = 255, and pure
        // green alone gives about 150.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }

    /**
     * The colour moved towards black by the fraction (0..1).
     */
    public static int darken(@ColorInt int color, float fraction) {
        // A fraction of 0 keeps the colour and 1 gives black; alpha is blended as well, so an
        // opaque colour stays opaque.
        return ColorUtils.blendARGB(color, Color.BLACK, fraction);
    }

    /**
     * The colour moved towards white by the fraction (0..1).
     */
    public static int lighten(@ColorInt int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.WHITE, fraction);
    }

    // endregion
}
