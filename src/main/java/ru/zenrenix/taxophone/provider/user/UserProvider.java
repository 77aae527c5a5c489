/*
 * Builds a User for the current session on demand: getUser asks AuthProvider whether someone is
 * signed in and turns the stored client id string into an Integer. Nothing is cached, so every
 * call reflects the session at that moment and returns a new User.
 */
package ru.zenrenix.taxophone.provider.user;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.user.models.User;

/**
 * The signed-in user, built from the session AuthProvider keeps.
 */
public class UserProvider {

    private static UserProvider instance;

    private UserProvider() {
    }

    public static UserProvider getInstance() {
        if (instance == null) {
            synchronized (UserProvider.class) {
                if (instance == null) {
                    instance = new UserProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Null when nobody is signed in. The id is null when the stored client id is not a number.
     */
    public User getUser() {
        AuthProvider authProvider = AuthProvider.getInstance();
        if (!authProvider.isAuthorized()) {
            return null;
        }
        String clientId = authProvider.getClientId();
        Integer id = null;
        if (!TextUtils.isEmpty(clientId)) {
            try {
                // Surrounding spaces are trimmed first, so " 42 " gives 42; "abc" or a value
                // beyond the int range throws, and id stays null.
                id = Integer.valueOf(clientId.trim());
            } catch (NumberFormatException ignore) {
                // not a numeric id; the request goes without one
            }
        }
        return new User(id);
    }
}
