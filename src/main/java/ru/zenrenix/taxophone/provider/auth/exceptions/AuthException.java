/*
 * Represents a refused sign-in or access check as an exception whose message is the text shown to
 * the user. forAccessCode turns a server code into the matching subclass and returns null for
 * every other code, so the caller decides what those become. Screens then tell the cases apart
 * with instanceof.
 */
package ru.zenrenix.taxophone.provider.auth.exceptions;

/**
 * A refusal from the server's sign-in or access check. The nested types are the access gates the
 * screens tell apart with instanceof; a plain AuthException carries the text to show.
 */
public class AuthException extends Exception {

    /** A code was requested too often; AuthProvider.getRemainingTime() tells how long to wait. */
    public static final int CODE_TOO_FREQUENT = 130;
    /** The mobile app is not allowed for this user. */
    public static final int CODE_UNKNOWN_USER = 131;
    /** The client is blocked (not registered with the company). */
    public static final int CODE_BLOCKED = 132;
    /** The client is on the company's black list. */
    public static final int CODE_BLACK_LIST = 133;

    public AuthException(String message) {
        super(message);
    }

    /**
     * The access-gate exception for a server code (131, 132 or 133), or null for any other code.
     */
    public static AuthException forAccessCode(int code, String message) {
        // Example: code 132 with message m gives an AuthBlockedException carrying m. Both 130
        // (CODE_TOO_FREQUENT) and 0 give null, because only 131 to 133 are mapped here.
        switch (code) {
            case CODE_UNKNOWN_USER:
                return new AuthUnknownUserException(message);
            case CODE_BLOCKED:
                return new AuthBlockedException(message);
            case CODE_BLACK_LIST:
                return new AuthBlackListException(message);
            default:
                return null;
        }
    }

    /**
     * forAccessCode never produces this type, so it has to be created directly for code 130.
     */
    public static class AuthTooFrequentException extends AuthException {
        public AuthTooFrequentException(String message) {
            super(message);
        }
    }

    public static class AuthUnknownUserException extends AuthException {
        public AuthUnknownUserException(String message) {
            super(message);
        }
    }

    public static class AuthBlockedException extends AuthException {
        public AuthBlockedException(String message) {
            super(message);
        }
    }

    public static class AuthBlackListException extends AuthException {
        public AuthBlackListException(String message) {
            super(message);
        }
    }
}
