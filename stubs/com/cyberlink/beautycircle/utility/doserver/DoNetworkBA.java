// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkBA: whether a user is
// a beauty advisor, asked of the video consultation server (through CommunityRequest, "do/" paths).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.Model;

public final class DoNetworkBA {

    private DoNetworkBA() {
    }

    public static class Result<T> extends Model {
        public T result;

        public T getResult() {
            return result;
        }
    }

    /** The user's advisor record, when the user is an advisor. */
    public static class IsBAResult extends Model {
        public boolean online;
        public DoNetworkUser.Store store;
        public DoNetworkUser.User userInfo;

        public boolean isOnline() {
            return online;
        }

        public DoNetworkUser.Store getStore() {
            return store;
        }

        public DoNetworkUser.User getUserInfo() {
            return userInfo;
        }

        public String getDisplayName() {
            return userInfo == null ? null : userInfo.getDisplayName();
        }
    }

    public static CommunityRequest<Result<IsBAResult>> isBA(long userId, boolean refresh) {
        return CommunityRequest.query("do/ba/isBA", new TypeToken<Result<IsBAResult>>() {}.getType(),
                "userId", userId, "refresh", refresh);
    }

    public static CommunityRequest<Result<IsBAResult>> isBA(long userId) {
        return isBA(userId, false);
    }
}
