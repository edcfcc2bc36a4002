package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (the library can't be had here): one push
 * message, with its sender, its data and its notification body (null when it has none).
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data;
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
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

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
