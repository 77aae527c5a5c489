// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served on
// Maven Central): the service the app's push service extends. Started with an Intent, it turns
// the Intent's string extras into a RemoteMessage and hands it to onMessageReceived on a worker
// thread; an extra EXTRA_TOKEN goes to onNewToken instead. Without Firebase nothing starts it by
// itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    /**
     * An extra of this stub's own; Firebase delivers new tokens itself and has no such constant.
     */
    public static final String EXTRA_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String token = extras.getString(EXTRA_TOKEN);
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            String value = EXTRA_TOKEN.equals(key) ? null : extras.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        executor.execute(() -> {
            if (token != null) {
                onNewToken(token);
            } else {
                onMessageReceived(new RemoteMessage(data));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
