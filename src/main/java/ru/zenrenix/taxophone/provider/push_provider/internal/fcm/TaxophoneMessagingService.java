/*
 * Android FCM entry point that does no work itself: each incoming message and each token refresh
 * is handed to the PushManager singleton.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushManager;

/**
 * The app's FCM service: pushes go to PushManager, which shows them as notifications; new tokens
 * are stored and registered with the server.
 */
public class TaxophoneMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushManager.getInstance().showRemoteMessage(message);
    }

    @Override
    public void onNewToken(String token) {
        // Runs on the service's own thread, so the blocking server registration further down does
        // not touch the main thread.
        PushManager.getInstance().onNewToken(token);
    }
}
