/*
 * Lazily creates one shared wrapper around the default SharedPreferences and exposes typed static
 * getters and setters over it. Every write is a single-key edit committed with apply.
 */
package ru.zenrenix.taxophone.provider.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's local key/value settings. They live in the default SharedPreferences, which
 * LocaleManager also reads directly for the language. All access is static; inst() binds the store
 * to the application context (the Application calls it in onCreate).
 */
public class PreferenceStorage {

    /**
     * Created on the first inst() call; the synchronized inst keeps two threads from each creating
     * one.
     */
    private static PreferenceStorage instance;

    private final SharedPreferences preferences;

    private PreferenceStorage(Context context) {
        // All static methods go through this one SharedPreferences object, reached via prefs().
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized PreferenceStorage inst() {
        if (instance == null) {
            // The first call reads TaxophoneApplication.getAppContext(), so it must come after
            // that context is available.
            instance = new PreferenceStorage(TaxophoneApplication.getAppContext());
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return inst().preferences;
    }

    /**
     * Returns "" when nothing is stored under the key, never null.
     */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background. A get
        // right after sees the new value, but a crash before the disk write can lose it.
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Returns 0 when nothing is stored under the key.
     */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Returns a mutable copy (empty when nothing is stored), so callers may change it and write it
     * back with putStringSet.
     */
    public static Set<String> getStringSet(String key) {
        // Copying keeps caller changes away from the set instance SharedPreferences handed out.
        return new HashSet<>(prefs().getStringSet(key, Collections.<String>emptySet()));
    }

    public static void putStringSet(String key, Set<String> values) {
        // A new HashSet is stored, so later changes to the caller's set do not reach the stored
        // value.
        prefs().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
