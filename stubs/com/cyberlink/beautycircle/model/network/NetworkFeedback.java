// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkFeedback: what a user's
// feedback is made of. Sending is the app's (Y4BPreviewFeedbackActivity), not the community server's.
package com.cyberlink.beautycircle.model.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetworkFeedback {

    private NetworkFeedback() {
    }

    /** What the app tells the feedback pages: its product name and the files to attach. */
    public static class FeedbackConfig implements Serializable {
        public String product = "";
        public String sr = "";
        public List<String> attachmentPath = Collections.emptyList();
    }

    /** One feedback with the device it comes from. */
    public static class FeedbackData {
        public String email;
        public String description;
        public String product;
        public String timeZone;
        public String sr;
        public String language;
        public String vendor;
        public String model;
        public String screenResolution;
        public String umaId;
        public String codeName;
        public String rooted;
        public ArrayList<NetworkFile.FileInfo> attachments = new ArrayList<>();
    }
}
