/*
 * Number helpers for rounding, lenient parsing that accepts a comma as the decimal point, counting
 * decimals, random integers, locale separators and trimming fraction digits. Parse failures are
 * logged and return 0 instead of throwing. Separators come from the locale LocaleProvider
 * currently reports.
 */
package ru.zenrenix.taxophone.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import ru.zenrenix.taxophone.provider.locale.LocaleProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;

public final class NumberUtils {

    /**
     * Multiplies by 10^decimalPlaces, rounds to the nearest long and divides back: round(3.14159,
     * 2) gives 314.159, then 314, then 3.14.
     */
    public static double round(double decimal, int decimalPlaces) {
        double shift = (int)Math.pow(10, decimalPlaces);

        return (double) Math.round(decimal * shift) / shift;
    }

    /**
     * Commas become dots before parsing, so "1,5" gives 1.5. Null or empty input gives 0, and so
     * does malformed input, after it is logged.
     */
    public static double parseDoubleSafe(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        }

        String normalizedString = normalizeDecimal(string);

        try {
            return Double.parseDouble(normalizedString);
        } catch (NumberFormatException ex) {
            Logger.getInstance().logException(ex);
            return 0;
        }
    }

    /**
     * Shares the comma normalization, so a value with a fraction such as "1,5" becomes "1.5",
     * which Long.parseLong rejects, and 0 is returned.
     */
    public static long parseLongSafe(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        }

        String normalizedString = normalizeDecimal(string);

        try {
            return Long.parseLong(normalizedString);
        } catch (NumberFormatException ex) {
            Logger.getInstance().logException(ex);
            return 0;
        }
    }

    private static String normalizeDecimal(String decimal) {
        if (!decimal.contains(",")) {
            return decimal;
        }

        return decimal.replaceAll(",", ".");
    }

    /**
     * Counts the characters after the separator in the float's String.valueOf text: 2.25f gives
     * "2.25", and 4 - 1 - 1 = 2. Whole values return 0 before any string work.
     */
    public static int countDecimalPlaces(float decimal) {
        float rest = decimal - (int) decimal;
        if (rest == 0) {
            return 0;
        }

        String str = String.valueOf(decimal);
        if (TextUtils.isEmpty(str)) {
            return 0;
        }

        String delimiter;
        if (str.contains(".")) {
            delimiter = ".";
        } else if (str.contains(",")) {
            delimiter = ",";
        } else {
            return 0;
        }

        int dotIndex = str.lastIndexOf(delimiter);

        return str.length() - 1 - dotIndex;
    }

    /**
     * A random value from min to max, both included. When max < min, min is returned.
     */
    public static int random(int min, int max) {
        if (max < min) {
            return min;
        }
        // The bound is computed in long so that a range up to Integer.MAX_VALUE does not overflow.
        long bound = (long) max - min + 1;
        // nextDouble is below 1, so the product stays below bound and max is the largest reachable
        // value: min 1 and max 3 give bound 3 and results 1 to 3.
        return (int) (min + (long) (new Random().nextDouble() * bound));
    }

    /**
     * Draws from min to max inclusive and negates the result: min 1 and max 3 give -1, -2 or -3.
     * When max < min, nextInt gets a non-positive bound and throws, and 0 is returned.
     */
    public static long randomNegativeInRange(int min, int max) {
        Random r = new Random();

        int randomVal;
        try {
            randomVal = r.nextInt(max - min + 1);
        } catch (IllegalArgumentException e) {
            return 0;
        }

        return -(min + randomVal);
    }

    /**
     * Casts the locale's NumberFormat to DecimalFormat to read its symbols.
     */
    private static char getDecimalSeparator(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        return dfs.getDecimalSeparator();
    }

    private static char getGroupingSeparator(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
        DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
        return dfs.getGroupingSeparator();
    }


    public static String getDecimalSeparatorString() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        char separator = getDecimalSeparator(locale);
        return String.valueOf(separator);
    }

    public static String getGroupingSeparatorString() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        char separator = getGroupingSeparator(locale);
        return String.valueOf(separator);
    }

    /**
     * Keeps the first decimalsToDelete digits after the separator and removes any further digits,
     * plus one separator right after them: with 2, "12.3456" becomes "12.34". The separator
     * searched for is '.' when the format uses a dot and ',' otherwise. A count of 0 or less
     * returns the string unchanged.
     */
    public static String trimDecimals(DecimalFormat format, String amountStr, int decimalsToDelete){
        if (decimalsToDelete > 0) {
            if (format.getDecimalFormatSymbols().getDecimalSeparator() == '.') {
                amountStr = amountStr.replaceAll("(?<=\\.\\d{" + decimalsToDelete + "})(\\d+)?([.,])?", "");
            } else {
                amountStr = amountStr.replaceAll("(?<=,\\d{" + decimalsToDelete + "})(\\d+)?([.,])?", "");
            }
        }
        return amountStr;
    }
}
