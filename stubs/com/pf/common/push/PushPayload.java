// Stand-in for the maker's com.pf.common.push.PushPayload: what a push notification carries (its id,
// title, text, link and image).
package com.pf.common.push;

public final class PushPayload {
    private PushPayload() {
    }

    public static class PushMessage {
        private final String notificationId;
        private final String title;
        private final String message;
        private final String link;
        private final String imageUrl;

        public PushMessage(String notificationId, String title, String message, String link, String imageUrl) {
            this.notificationId = notificationId;
            this.title = title;
            this.message = message;
            this.link = link;
            this.imageUrl = imageUrl;
        }

        public String getNotificationId() {
            return notificationId;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        /** The address a tap on the notification opens (an action URL of the app). */
        public String getLink() {
            return link;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
