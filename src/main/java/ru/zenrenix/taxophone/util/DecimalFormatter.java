/*
 * Formats a number so that its fraction digits match those typed in its source string, capped at a
 * fixed maximum, using a caller-supplied DecimalFormat that each call reconfigures.
 */
package ru.zenrenix.taxophone.util;

import java.text.DecimalFormat;

public final class DecimalFormatter {

    private final DecimalFormat format;
    private final int digitsAfterPoint;

    public DecimalFormatter(DecimalFormat format, int digitsAfterPoint) {
        this.format = format;
        this.digitsAfterPoint = digitsAfterPoint;
    }

    /**
     * Counts the characters after the format's decimal separator in stringValue. With a maximum of
     * 2, "12.5" shows one digit and "12.345" is capped at two. Without a separator, indexOf gives
     * -1 and the whole string counts as the fraction.
     */
    public String formatKeepingScale(String stringValue, double value) {
        format.setMaximumFractionDigits(digitsAfterPoint);

        String sub = stringValue.substring(stringValue.indexOf(format.getDecimalFormatSymbols()
                .getDecimalSeparator()) + 1);

        int fractionalDigits = sub.length();
        if (fractionalDigits >= format.getMaximumFractionDigits()) {
            format.setMinimumFractionDigits(format.getMaximumFractionDigits());
        } else {
            format.setMaximumFractionDigits(fractionalDigits);
            format.setMinimumFractionDigits(fractionalDigits);
        }

        return format.format(value);
    }
}
