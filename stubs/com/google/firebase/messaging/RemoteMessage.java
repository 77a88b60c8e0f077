/*
 * Stand-in for Firebase Cloud Messaging's received message: a notification message whose text
 * the push service hands the app's FirebaseMessagingService.
 */
package com.google.firebase.messaging;

public class RemoteMessage {

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Notification notification;

    /** As the push service makes one for a notification message with this text. */
    public RemoteMessage(String body) {
        notification = new Notification(body);
    }

    public Notification getNotification() {
        // Never null here; Firebase's is null for data-only messages.
        return notification;
    }
}
