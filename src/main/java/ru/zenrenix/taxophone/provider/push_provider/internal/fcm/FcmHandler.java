/*
 * Stores each new FCM token and then sends it to the server once a client is signed in. It
 * remembers in memory which token the server accepted, so repeated calls skip the request. reset
 * clears that memory and forces the next call to send again. Registration is synchronized and
 * blocks the calling thread for the whole request.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.logging.Logger;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushTokenStorage;

/**
 * Keeps the FCM push token: stores it and registers it with the server for the signed-in client.
 */
public class FcmHandler {

    // The token the server has accepted for the current session, or null
    private String registeredToken;

    public FcmHandler() {
    }

    /**
     * Stores a new token and registers it. Runs off the main thread (the server call is
     * synchronous).
     */
    public void onNewToken(String token) {
        // The token is stored first, so a skipped or failed registration can be retried later by
        // registerToken, which reads from storage.
        PushTokenStorage.setToken(token);
        registerToken();
    }

    /**
     * Registers the stored token with the server, once per token and session. Without a token or a
     * signed-in client nothing is sent. True when the server has the token.
     */
    public synchronized boolean registerToken() {
        String pushToken = PushTokenStorage.getToken();
        if (TextUtils.isEmpty(pushToken)) {
            return false;
        }
        // The accepted token lives only in this field, so after the process restarts the token is
        // sent again.
        if (pushToken.equals(registeredToken)) {
            return true;
        }
        String token = AuthProvider.getInstance().getAuthToken();
        // Both the session flag and a non-empty auth token are needed, because the request carries
        // the auth token.
        if (!AuthProvider.getInstance().isAuthorized() || TextUtils.isEmpty(token)) {
            return false;
        }

        // The synchronous call runs under this object's lock, so a second caller waits and then
        // usually returns early at the equality check.
        Response<JsonObject> response = ZenreNixApi.getInstance().registerPushToken(token, pushToken);
        if (response != null && response.isSuccessful() && response.body() != null) {
            try {
                // Success needs an HTTP success, a body, and a "code" of 0. A missing "code" makes
                // getAsInt fail with a NullPointerException, which is logged below and counts as
                // failure.
                if (response.body().get("code").getAsInt() == 0) {
                    registeredToken = pushToken;
                    return true;
                }
            } catch (IllegalStateException | UnsupportedOperationException | NullPointerException e) {
                Logger.getInstance().logException(e);
            }
        }
        // Every failure after the request ends here. registeredToken stays unchanged, so the next
        // call tries again.
        Logger.getInstance().logDebug(FcmHandler.class, "push token not registered");
        return false;
    }

    /**
     * Forgets that the token was registered, so it is sent again (e.g. for the next session).
     */
    public synchronized void reset() {
        registeredToken = null;
    }
}
