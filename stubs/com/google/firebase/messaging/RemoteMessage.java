// Stand-in for Firebase Cloud Messaging's received message, which needs Google's servers and
// Play services on the device; neither can be had here. It carries a notification's title and
// body.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    public RemoteMessage(String title, String body) {
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    /** Null for a message that carries no notification. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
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
