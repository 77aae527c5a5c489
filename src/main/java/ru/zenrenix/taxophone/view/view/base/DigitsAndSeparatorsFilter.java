/*
 * Input filter that accepts an insertion only if all its characters are digits, whitespace or the
 * fixed separators, and rejects it whole otherwise; unlike ConfigurableSeparatorsFilter, its
 * separator set has no setter.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitsAndSeparatorsFilter implements InputFilter {

    private String separators = "-\\s.,";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Pattern p = Pattern.compile("[\\d\\s" + separators + "]+");
        Matcher m = p.matcher(source.toString());
        if(m.matches()) {
            return null;
        }
        return "";
    }

}
