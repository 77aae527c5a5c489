/*
 * Reformats an EditText's text into a grouped number as the user types. onTextChanged notes
 * whether the decimal separator is present. afterTextChanged then strips grouping separators,
 * trims fraction digits, parses the text and clamps the value to the minimum and maximum. It
 * writes back either a whole-number grouping or, through DecimalFormatter, a form built from the
 * typed text. The caret moves by however many characters the rewrite added or removed, and any
 * failure resets the field.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.zenrenix.taxophone.util.DecimalFormatFactory;
import ru.zenrenix.taxophone.util.DecimalFormatter;
import ru.zenrenix.taxophone.util.NumberUtils;

public final class NumberFormatWatcher implements TextWatcher {

    private final EditText editText;

    /**
     * Parses the text and supplies both separators; the decimal separator stays visible, and at
     * most maxFractionDigits fraction digits are formatted.
     */
    private final DecimalFormat groupedFormat;

    private final DecimalFormat integerFormat;

    private final int maxFractionDigits;

    private boolean decimalTyped;

    private final double maxValue;

    private final double minValue;

    public NumberFormatWatcher(EditText editText, String groupingSeparator, String decimalSeparator, int maxFractionDigits,
                               double maxValue, double minValue) {
        this.editText = editText;
        this.decimalTyped = false;

        this.maxFractionDigits = maxFractionDigits;

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols = DecimalFormatFactory.create(symbols, decimalSeparator, groupingSeparator);

        this.groupedFormat = new DecimalFormat("#,###.##", symbols);
        this.groupedFormat.setDecimalSeparatorAlwaysShown(true);
        this.groupedFormat.setGroupingUsed(true);
        this.groupedFormat.setGroupingSize(3);
        this.groupedFormat.setMaximumFractionDigits(maxFractionDigits);

        // Formats values with no fraction part, and shows no decimal separator.
        this.integerFormat = new DecimalFormat("#,###", symbols);
        this.integerFormat.setGroupingUsed(true);
        this.integerFormat.setGroupingSize(3);

        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    private String limitFractionDigits(String input, int maxFractionDigits) {
        return NumberUtils.trimDecimals(groupedFormat, input, maxFractionDigits);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText would otherwise call this watcher again from inside itself. The watcher is
        // re-added at the end, after the catch, so an exception still leaves it attached.
        editText.removeTextChangedListener(this);

        int cursorPosition = 0;
        String text = null;
        try {
            // Length before the rewrite, compared with the length after it to shift the caret.
            int originalLength = editText.getText().length();

            char groupingSeparator = groupedFormat.getDecimalFormatSymbols().getGroupingSeparator();

            // Removes grouping separators before parsing
            text = s.toString().replace(String.valueOf(groupingSeparator), "");

            text = limitFractionDigits(text, maxFractionDigits);

            // parse reads a leading number and throws ParseException when there is none, which the
            // catch below handles.
            Number parsedNumber = groupedFormat.parse(text);
            if (parsedNumber != null && parsedNumber.doubleValue() > maxValue) {
                parsedNumber = maxValue;
                // String.valueOf on a double always contains a dot, so a maximum of 1000 gives
                // "1000.0"; the replacement below turns that into "1000,0" when the decimal
                // separator is a comma.
                text = String.valueOf(parsedNumber);
            } else if (parsedNumber != null && parsedNumber.doubleValue() < minValue) {
                parsedNumber = minValue;
                text = String.valueOf(parsedNumber);
            }

            char decimalSeparator = groupedFormat.getDecimalFormatSymbols().getDecimalSeparator();
            String decimalSeparatorString = String.valueOf(decimalSeparator);

            if (!TextUtils.isEmpty(text) && !text.contains(decimalSeparatorString) && !decimalSeparatorString.equalsIgnoreCase(".")) {
                // Uses the format's decimal separator instead of a dot
                text = text.replaceAll("[.]", decimalSeparatorString);
            }

            cursorPosition = editText.getSelectionStart();

            DecimalFormatter decimalFormatter = new DecimalFormatter(groupedFormat,
                    maxFractionDigits);

            // A typed separator routes the text and the parsed value to DecimalFormatter instead
            // of integerFormat, which would drop the separator.
            if (decimalTyped) {
                if (parsedNumber != null) {
                    editText.setText(decimalFormatter.formatKeepingScale(text, parsedNumber.doubleValue()));
                }
            } else {
                // Example with a comma grouping separator: "12345" parses to 12345 and is shown as
                // "12,345", one character longer, so a caret at 5 moves to 6.
                if (!text.contains(decimalSeparatorString)) {
                    editText.setText(integerFormat.format(parsedNumber));
                } else if (parsedNumber != null) {
                    // A whole value, such as a clamped "1000,0", is written in integer form
                    // without its fraction.
                    if (parsedNumber.doubleValue() - parsedNumber.intValue() == 0) {
                        editText.setText(integerFormat.format(parsedNumber));
                    } else {
                        editText.setText(decimalFormatter.
                                formatKeepingScale(text, parsedNumber.doubleValue()));
                    }
                }
            }

            cursorPosition = cursorPosition + (editText.getText().length() - originalLength);
            if (cursorPosition >= 0 && cursorPosition <= editText.getText().length()) {
                editText.setSelection(cursorPosition);
            } else {
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (Exception e) {
            // A lone minus sign cannot be parsed, so it is kept with the caret after it to let a
            // negative number be typed; any other failure empties the field.
            if (text != null && text.equals("-")) {
                editText.setText("-");
                editText.setSelection(1);
            } else {
                editText.setText("");
            }
        }

        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        char decimalSeparator = groupedFormat.getDecimalFormatSymbols().getDecimalSeparator();

        // Runs before afterTextChanged for the same edit, and not for this watcher's own setText,
        // because it is removed then; the check sees the text with its grouping separators still
        // in place.
        decimalTyped = s.toString().contains(String.valueOf(decimalSeparator));
    }

}
