/*
 * String helpers for joining, looking up a transport title by a generated resource name,
 * ellipsizing, copying to the clipboard and repeating text. Resource lookups use the application
 * context from TaxophoneApplication.
 */
package ru.zenrenix.taxophone.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.logging.Logger;

public class StringUtils {

    /**
     * The delimiter is written before every element except the first, so ["a","b"] with ", " gives
     * "a, b", and an empty iterable gives "".
     */
    public static String join(Iterable<String> objs, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();

        String curDelimiter = "";
        for (String obj : objs) {
            stringBuilder.append(curDelimiter);
            stringBuilder.append(obj);

            curDelimiter = delimiter;
        }

        return stringBuilder.toString();
    }

    /**
     * Resolves a string resource named "gis_transport_" plus the id at runtime. getIdentifier
     * returns 0 when no such resource exists, and then null is returned, as it is for empty input.
     */
    public static String getGisTransportTitle(String idTitle) {
        if (TextUtils.isEmpty(idTitle)) {
            return null;
        }

        String title = null;
        Context context = TaxophoneApplication.getAppContext();

        int resId = context.getResources().getIdentifier("gis_transport_" + idTitle, "string", context.getPackageName());
        if (resId != 0) {
            try {
                title = context.getString(resId);
            } catch (Throwable ex) {
                Logger.getInstance().logException(ex);
            }
        }

        return title;
    }

    /**
     * Cuts the text to maxLength characters, strips leading and trailing runs of non-letter,
     * non-digit characters, and appends an ellipsis. Example: "Hello, world" with 6 gives
     * "Hello,", then "Hello…".
     */
    public static String ellipsize(String original, int maxLength) {
        if (TextUtils.isEmpty(original)) {
            return original;
        }

        if (original.length() > maxLength) {
            return original.substring(0, maxLength)
                    .replaceAll("^[^\\p{L}^\\p{N}]+|[^\\p{L}^\\p{N}]+$", "") + '\u2026';
        }

        return original;
    }

    /**
     * Does nothing for a null or empty message or a null context. The clip gets an empty label.
     */
    public static void copyToClipboard(Context context, String message) {
        if (message == null || message.isEmpty() || context == null) {
            return;
        }

        ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", message);
        clipBoard.setPrimaryClip(clip);
    }

    /**
     * Makes a string of repeatCount NUL characters and replaces each one with the text:
     * repeat("ab", 3) gives "ababab". A count of 0 or less returns the text once, and null or
     * empty text gives "".
     */
    public static String repeat(String toRepeat, int repeatCount) {
        if(TextUtils.isEmpty(toRepeat)){
            return "";
        }

        if (repeatCount <= 0){
            return toRepeat;
        }

        return new String(new char[repeatCount]).replace("\0", toRepeat);
    }
}
