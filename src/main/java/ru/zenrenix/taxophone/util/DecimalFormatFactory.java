/*
 * Builds java.text number formats whose separators follow the locale from LocaleProvider, falling
 * back to the device default, and converts and formats distances. The unit is read from the
 * use_miles_and_feet preference on every call, so convertDistance and formatDistance must see the
 * same setting for the label to match the value. createFormatter and formatValue pair the two
 * through the Distance wrapper, which can only be made from metres here. Distance strings come
 * from string resources of the application context.
 */
package ru.zenrenix.taxophone.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.settings.PreferenceStore;

/**
 * Number formats in the app's locale (its decimal and grouping separators), and distances in
 * kilometres or miles as the company sets ("use_miles_and_feet"). Every call returns a new format,
 * so callers may change the one they get.
 */
public final class DecimalFormatFactory {

    private static final double METERS_IN_KILOMETER = 1000.0;

    private static final double METERS_IN_MILE = 1609.344;

    private DecimalFormatFactory() {
    }

    /**
     * Whole numbers with grouping: 12345 gives "12 345" in Russian.
     */
    public static DecimalFormat createIntegerFormat() {
        DecimalFormat format = new DecimalFormat("#,##0", getSymbols());
        format.setGroupingSize(3);
        return format;
    }

    /**
     * Up to two fraction digits, none when the value is whole: 2.5 gives "2,5" in Russian.
     */
    public static DecimalFormat createDecimalFormat() {
        DecimalFormat format = new DecimalFormat("#,##0.##", getSymbols());
        format.setGroupingSize(3);
        return format;
    }

    /**
     * At least one fraction digit, at most two: 2 gives "2,0", 2.25 gives "2,25" in Russian.
     */
    public static DecimalFormat getFractionalFormat() {
        DecimalFormat format = new DecimalFormat("#,##0.0#", getSymbols());
        format.setGroupingSize(3);
        return format;
    }

    /**
     * Sets the separators (their first characters) on the symbols and returns them; an empty
     * separator leaves that symbol as it is.
     */
    public static DecimalFormatSymbols create(DecimalFormatSymbols symbols, String decimalSeparator, String groupingSeparator) {
        // The symbols object passed in is changed in place and returned, so the caller's own
        // instance carries the new separators.
        if (decimalSeparator != null && !decimalSeparator.isEmpty()) {
            symbols.setDecimalSeparator(decimalSeparator.charAt(0));
        }
        if (groupingSeparator != null && !groupingSeparator.isEmpty()) {
            symbols.setGroupingSeparator(groupingSeparator.charAt(0));
        }
        return symbols;
    }

    /**
     * Metres to kilometres, or to miles when the company uses miles.
     */
    public static double convertDistance(double meters) {
        // Example: 5000 m gives 5.0 in kilometres, or 5000 / 1609.344 ≈ 3.11 in miles.
        return meters / (isMiles() ? METERS_IN_MILE : METERS_IN_KILOMETER);
    }

    /**
     * A distance already converted by convertDistance, with its unit: "12,3 km". One fraction
     * digit at most, none from 100 up.
     */
    public static String formatDistance(double distance) {
        // The precision switches at 100: 12.34 shows as "12,3", 99.96 rounds to "100" under the
        // one-digit pattern, and 123.4 shows as "123".
        DecimalFormat format = new DecimalFormat(distance < 100 ? "#,##0.#" : "#,##0", getSymbols());
        return TaxophoneApplication.getAppContext().getString(
                isMiles() ? R.string.distance_miles_format : R.string.distance_km_format, format.format(distance));
    }

    /**
     * A distance in metres ready to be shown with formatValue.
     */
    public static Distance createFormatter(double meters) {
        // Converts at creation, so the Distance keeps the unit in force at that moment.
        return new Distance(convertDistance(meters));
    }

    public static String formatValue(Distance distance) {
        return formatDistance(distance.value);
    }

    private static boolean isMiles() {
        // Read from PreferenceStore each time; no value is cached here.
        return PreferenceStore.getInstance().getBoolean("use_miles_and_feet");
    }

    private static DecimalFormatSymbols getSymbols() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        // A null locale from the provider falls back to the device default locale.
        return DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault());
    }

    /**
     * A distance in the company's unit (kilometres or miles).
     */
    public static final class Distance {

        /**
         * Already converted to kilometres or miles; the constructor is private, so only
         * createFormatter produces one.
         */
        private final double value;

        private Distance(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
