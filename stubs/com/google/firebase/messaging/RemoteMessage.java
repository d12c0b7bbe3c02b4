// Stand-in for firebase-messaging's RemoteMessage: a push message's data pairs and notification title/body, read from its Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Bundle anew on each call; getNotification is null unless a gcm.n. or gcm.notification.
 * title or body exists.
 */
public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, (String) value);
        }
        return data;
    }

    public Notification getNotification() {
        Notification notification = new Notification(field("title"), field("body"));
        return notification.title == null && notification.body == null ? null : notification;
    }

    private String field(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
