// Stand-in for the maker's com.pf.common.push.PushPayload: what a push notification carries.
package com.pf.common.push;

public final class PushPayload {
    private PushPayload() {
    }

    public static class PushMessage {
        private final String imageUrl;

        public PushMessage(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
