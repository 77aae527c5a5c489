/*
 * Picks the Yandex locale code for requests from the app's current language. Languages not in the
 * table fall back to en_US, and the result is null while the address provider is disabled.
 */
package ru.zenrenix.taxophone.provider.yandex.geocode;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;

public class YandexLocaleMapper {
    /**
     * Keyed by the string LocaleProvider.getCurrentLocale returns; the values are the
     * language_COUNTRY codes sent to Yandex.
     */
    private static final Map<String, String> LOCALES = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("ru", "ru_RU");
                put("uk", "uk_UA");
                put("be", "be_BY");
                put("tr", "tr_TR");
                put("en", "en_US");
            }});

    public static String getYandexLocale(Locale locale) {
        String mappedLocale = null;
        if (AddressProvider.getInstance().isEnabled()) {
            String defaultLocale = LOCALES.get("en");
            // The argument is only checked for null, and the language itself comes from
            // LocaleProvider, so a current language of "uk" gives uk_UA while "de" gives en_US.
            if (locale != null) {
                Context context = TaxophoneApplication.getAppContext();
                String speakerLanguage = LocaleProvider.getInstance().getCurrentLocale(context);
                mappedLocale = LOCALES.get(speakerLanguage);
                if (mappedLocale == null) {
                    mappedLocale = defaultLocale;
                }
            } else {
                mappedLocale = defaultLocale;
            }
        }
        return mappedLocale;
    }
}
