/*
 * Input filter that accepts an insertion only when every character is a digit or one of the
 * configured separators, and rejects the whole insertion otherwise.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableSeparatorsFilter implements InputFilter {

    private String separators = "-\\s.,";

    public void setSeparators(String separators) {
        // Separators are spliced into a regex character class, so they are written in
        // character-class syntax; null becomes empty, which leaves digits only.
        this.separators = separators == null ? "" : separators;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Pattern p = Pattern.compile("[\\d" + separators + "]+");
        Matcher m = p.matcher(source.toString());
        if(m.matches()) {
            return null;
        }
        // An empty source, as in a deletion, also fails the match, and returning empty text leaves
        // the deletion as it is.
        return "";
    }

}
