/*
 * Front for NotificationBuilder used by PushManager. Remote messages are shown only while push
 * notifications are marked available, whereas local messages and cancelling all notifications go
 * through unconditionally.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushManager;

public class NotificationSender {

    private NotificationBuilder builder = new NotificationBuilder();

    public void cancelAll() {
        builder.cancelAll();
    }

    public void showRemoteMessage(RemoteMessage message) {
        if (PushManager.getInstance().isPushAvailable()) {
            builder.showRemoteMessage(message);
        }
    }

    public void showMessage(String type, String message) {
        builder.showMessage(type, message);
    }
}
