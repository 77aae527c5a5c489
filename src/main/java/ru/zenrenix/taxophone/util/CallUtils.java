/*
 * Starts phone calls through system intents: dial only fills in the dialer, and makeCall places
 * the call directly when CALL_PHONE is granted and otherwise falls back to dial. Both build a tel:
 * URI from the number and go through start. start lets the launch work from a non-activity
 * context, and it logs instead of throwing when no app handles the intent or the call is refused.
 */
package ru.zenrenix.taxophone.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.provider.logging.Logger;

/**
 * Phone calls. A null or empty number does nothing.
 */
public final class CallUtils {

    private CallUtils() {
    }

    /**
     * Opens the dialer with the number filled in; the user starts the call.
     */
    public static void dial(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        start(context, new Intent(Intent.ACTION_DIAL, toUri(phone)));
    }

    /**
     * Calls the number at once when the call permission is granted, otherwise opens the dialer.
     */
    public static void makeCall(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            start(context, new Intent(Intent.ACTION_CALL, toUri(phone)));
        } else {
            dial(context, phone);
        }
    }

    private static Uri toUri(String phone) {
        // Only the ends are trimmed; spaces inside the number stay in the URI.
        return Uri.parse("tel:" + phone.trim());
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an activity, such as the application context, can only start an
        // activity in a new task, so the flag is added there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.getInstance().logException(e);
        }
    }
}
