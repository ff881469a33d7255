// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc: the video
// consultation server's time and texts (through CommunityRequest, "do/" paths).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.perfectcorp.model.Model;

import java.util.List;

public final class DoNetworkMisc {

    private DoNetworkMisc() {
    }

    public enum KeyOfServerTexts { CALL_PAGE_TITLE }

    public static class ServerTime extends Model {
        public long time;

        public long getTime() {
            return time;
        }
    }

    /** The texts asked for, one key and value each. */
    public static class ServerTexts extends Model {
        public List<ServerText> texts;

        public List<ServerText> getTexts() {
            return texts;
        }
    }

    public static class ServerText extends Model {
        public String key;
        public String value;

        public String getValue() {
            return value;
        }
    }

    public static CommunityRequest<ServerTime> getServerTime() {
        return CommunityRequest.query("do/misc/serverTime", ServerTime.class);
    }

    public static CommunityRequest<ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, String locale) {
        StringBuilder names = new StringBuilder();
        for (KeyOfServerTexts key : keys) {
            names.append(names.length() == 0 ? "" : ",").append(key.name());
        }
        return CommunityRequest.query("do/misc/serverTexts", ServerTexts.class, "keys", names, "locale", locale);
    }
}
