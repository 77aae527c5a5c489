/*
 * Holds the two one-character placeholders needed to turn the server's phone mask into one the
 * mask parser accepts; the class carries nothing but these constants.
 */
package ru.zenrenix.taxophone.provider.auth.mask;

/**
 * Placeholders of the phone mask. The server writes one digit of the mask as
 * SERVER_DIGIT_PLACEHOLDER (company option "phone_mask", e.g. "+7 (###) ###-##-##"); decoro's
 * UnderscoreDigitSlotsParser expects DIGIT_PLACEHOLDER there, so callers replace one with the
 * other before parsing.
 */
public final class PhoneMaskConstants {

    public static final String SERVER_DIGIT_PLACEHOLDER = "#";

    public static final String DIGIT_PLACEHOLDER = "_";

    /**
     * Private, so the holder is never instantiated.
     */
    private PhoneMaskConstants() {
    }
}
