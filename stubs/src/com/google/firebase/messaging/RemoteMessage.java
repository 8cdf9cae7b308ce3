/* Stand-in for an FCM message: its sender, and a notification part when it has a title or body
 * (a data-only message has none). */
package com.google.firebase.messaging;

public final class RemoteMessage {
    public static final class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final String mFrom;
    private final Notification mNotification;

    public RemoteMessage(String from, String title, String body) {
        mFrom = from;
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return mFrom;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
