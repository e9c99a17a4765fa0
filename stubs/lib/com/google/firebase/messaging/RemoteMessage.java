// Stand-in for Firebase messaging (com.google.firebase:firebase-messaging of the support-library era),
// which no registry serves in a form that runs without a configured Firebase app: a push message, read
// from the extras of the intent that delivers it. "from", "notification.title" and
// "notification.body" fill its sender and notification; every other extra is its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String FROM = "from";
    private static final String TITLE = "notification.title";
    private static final String BODY = "notification.body";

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

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString(FROM);
        String title = extras.getString(TITLE);
        String body = extras.getString(BODY);
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : extras.keySet()) {
            if (!key.equals(FROM) && !key.equals(TITLE) && !key.equals(BODY)) {
                // Every other extra becomes data, with non-strings as their text and null as
                // "null"; Firebase's own message keeps only string extras.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
