/*
 * Wraps a LocaleManager that stores the chosen language and turns it into Locale objects and
 * localized contexts. wrapContext localizes each new context, applyLocale pushes the choice into
 * the application's resources and the default Locale, and isLocaleChanged tells whether that push
 * is still due. getLanguages filters the manager's options against the company's excluded codes
 * when it is subscribed.
 */
package ru.zenrenix.taxophone.provider.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.manager.LanguageExclusions;
import ru.zenrenix.taxophone.provider.locale.manager.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.model.LocaleOption;

/**
 * The app's language: the user's choice (stored by LocaleManager) applied to contexts, offered as
 * a list and reported to the server.
 */
public class LocaleProvider {

    private static LocaleProvider instance;

    private final LocaleManager manager = new LocaleManager();

    /**
     * The whole method is synchronized, so first calls from two threads still build one instance,
     * and the manager is created with it.
     */
    public static synchronized LocaleProvider getInstance() {
        if (instance == null) {
            instance = new LocaleProvider();
        }
        return instance;
    }

    /**
     * A context whose resources use the chosen language (for attachBaseContext). Works before the
     * Application's onCreate.
     */
    public Context wrapContext(Context base) {
        return manager.getLocalizedContext(base);
    }

    /**
     * Code of the chosen language ("ru", ...), or of the device/default language when the user
     * follows the system.
     */
    public String getCurrentLocale(Context context) {
        return manager.getSavedLanguage(context);
    }

    /**
     * The application's resources still use another language than the chosen one (it was changed
     * on the language screen).
     */
    public boolean isLocaleChanged(Context context) {
        Locale applied = context.getApplicationContext().getResources().getConfiguration().locale;
        // Compares only the language part: with "en" chosen and resources in en_GB this gives
        // false. A null resource locale always counts as changed.
        return applied == null || !getCurrentLocale(context).equals(applied.getLanguage());
    }

    /**
     * Applies the chosen language to the application's resources and the default Locale.
     */
    public void applyLocale() {
        Context application = TaxophoneApplication.getAppContext();
        // Built from the bare language code, so the applied locale has no country. The default
        // Locale is set first, then a copy of the resource configuration is changed and written
        // back.
        Locale locale = new Locale(getCurrentLocale(application));
        Locale.setDefault(locale);

        Resources resources = application.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Stores the choice and reports it to the server in the background (a failed report is
     * logged by LocaleManager). Choosing the current option again does nothing.
     */
    public void setLanguage(LocaleOption option) {
        if (option == null || manager.isSameSelection(option)) {
            return;
        }
        manager.saveOption(option)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> { });
    }

    /**
     * The languages to offer: the supported ones and the system option, without those the company
     * excludes ("exclude_languages", a list of codes).
     */
    public Single<List<LocaleOption>> getLanguages() {
        // fromCallable defers the work until subscription, so the exclusions are read again for
        // each subscription, on whatever scheduler the caller uses.
        return Single.fromCallable(() -> {
            List<String> excluded = excludedLanguages();
            List<LocaleOption> options = new ArrayList<>();
            for (LocaleOption option : manager.getOptions()) {
                // The system option is always kept, so even when every language is excluded the
                // list still holds that option if the manager offers it.
                if (option.getType() == LocaleOption.LocaleOptionType.SYSTEM
                        || !excluded.contains(option.getLanguage())) {
                    options.add(option);
                }
            }
            return options;
        });
    }

    private static List<String> excludedLanguages() {
        String excluded = LanguageExclusions.getExcludedLanguages();
        if (TextUtils.isEmpty(excluded)) {
            return new ArrayList<>();
        }
        // Trims, lower-cases and splits on any run of spaces, commas or semicolons, so " RU, en;de
        // " gives [ru, en, de]. Option languages must be lower-case to match.
        return Arrays.asList(excluded.trim().toLowerCase(Locale.US).split("[\\s,;]+"));
    }

    /**
     * Locale of the chosen language, for formatting numbers and dates.
     */
    public Locale getLocale() {
        // Builds a new Locale on each call from the bare language code, as applyLocale does.
        return new Locale(getCurrentLocale(TaxophoneApplication.getAppContext()));
    }

    /**
     * The device's locale, whatever language the app uses.
     */
    public Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }
}
