// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served on
// Maven Central): a push message, i.e. its data payload. Built from a map, so the app's push
// path can be driven without Firebase.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * The library's public constructor takes a Bundle, not a map.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
