/*
 * Works as an InputFilter on each edit. It scans the inserted range and makes a copy only once it
 * meets a rejected character; later accepted characters go into that copy. If nothing is rejected
 * no builder is made, and the edit passes through untouched.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops characters a plain text field sends badly to the server: emoji and other characters
 * outside the Basic Multilingual Plane, and control characters other than line breaks and tabs.
 */
public class TextInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filtered = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                if (filtered != null) {
                    filtered.append(c);
                }
            } else if (filtered == null) {
                // The first rejected character starts the copy with everything accepted before it;
                // an input of a, a surrogate pair and b yields ab.
                filtered = new StringBuilder(source.subSequence(start, i));
            }
        }
        // null keeps the input as typed.
        return filtered;
    }

    private static boolean isAllowed(char c) {
        // Both halves of a surrogate pair are rejected, so a whole supplementary character is
        // dropped.
        if (Character.isSurrogate(c)) {
            return false;
        }
        return !Character.isISOControl(c) || c == '\n' || c == '\t';
    }
}
