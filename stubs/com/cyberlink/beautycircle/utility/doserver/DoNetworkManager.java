// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkManager: the video
// consultation server's settings, asked for from the community server ("do/init", see
// CommunityRequest), and the consultation's log.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.perfectcorp.model.Model;

public class DoNetworkManager extends Model {

    public enum UserRole { USER, BA }

    /** Gifts the consultation hands out, by their server type and state. */
    public enum GiftType {
        POU_ENTER_CONSULTATION("POU_ENTER_CONSULTATION", "ON");

        private final String type;
        private final String state;

        GiftType(String type, String state) {
            this.type = type;
            this.state = state;
        }

        public String getType() {
            return type;
        }

        public String getState() {
            return state;
        }
    }

    /** The server's settings. */
    public static class InitResponse extends Model {
        public boolean enableConsult;
        public Misc misc;
    }

    public static class Misc extends Model {
        public int minAge;
        public String introCover;
        public String introVideo;
        public AppVer appVer;
    }

    public static class AppVer extends Model {
        public String minimum;
    }

    private static final DoNetworkLogger LOGGER = new DoNetworkLogger();

    public InitResponse initResponse;

    public static CommunityRequest<DoNetworkManager> load() {
        return CommunityRequest.query("do/init", DoNetworkManager.class);
    }

    public static DoNetworkLogger getLogger() {
        return LOGGER;
    }
}
