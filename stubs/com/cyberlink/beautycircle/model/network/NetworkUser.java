// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkUser: the community
// server's user requests (see CommunityRequest for where they go).
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.UserSetting;
import com.perfectcorp.model.network.account.UserInfo;

public final class NetworkUser {

    private NetworkUser() {
    }

    /** The user with the id, as seen by the signed-in account. */
    public static CommunityRequest<UserInfo> getUserInfo(Long userId, Long curUserId, String token) {
        return CommunityRequest.query("user/info", UserInfo.class, "userId", userId, "curUserId", curUserId, "token", token);
    }

    public static CommunityRequest<UserSetting> getUserSetting(Long userId) {
        return CommunityRequest.query("user/setting", UserSetting.class, "userId", userId);
    }

    /** Changes the settings given; a null one stays as it is. */
    public static CommunityRequest<Void> updateUserSetting(String token, Boolean autoFollow, Boolean messageNotFollowed) {
        return CommunityRequest.send("user/setting", Void.class, "token", token,
                "autoFollow", autoFollow, "messageNotFollowed", messageNotFollowed);
    }

    /** The account's subscriptions as the server knows them. */
    public static CommunityRequest<UserInfo.CheckIAPResponse> checkIAP(String token) {
        return CommunityRequest.query("user/iap", UserInfo.CheckIAPResponse.class, "token", token);
    }

    public static CommunityRequest<Void> updateIAP(String token, String type, String param) {
        return CommunityRequest.send("user/iap", Void.class, "token", token, "type", type, "param", param);
    }

    /** Keeps a record of the type (such as "Acne" or "SkinCare", as its JSON text) for the account; the answer names its id ("uid"). */
    public static CommunityRequest<UserData> uploadUserData(String token, String type, String data) {
        return CommunityRequest.send("user/data", UserData.class, "token", token, "type", type, "data", data);
    }

    /** The server's answer to a kept record. */
    public static final class UserData {
        public String uid;
    }

    /** Deletes the account's record of the type (such as "Acne" or "SkinCare"). */
    public static CommunityRequest<Void> deleteUserData(String token, String type, String uid) {
        return CommunityRequest.send("user/data/delete", Void.class, "token", token, "type", type, "uid", uid);
    }

    /** The products for an acne result, as the JSON text of their list (the reply's "products"). */
    public static CommunityRequest<String> getAcneProducts(String token, Number gea, Number pimples, Number blackheads,
                                                           boolean sensitive, boolean doctor, boolean tight, String locale,
                                                           String brand, String category, String country) {
        return CommunityRequest.queryList("product/acne", "products", "token", token, "gea", gea, "pimples", pimples,
                "blackheads", blackheads, "sensitive", sensitive, "doctor", doctor, "tight", tight, "locale", locale,
                "brand", brand, "category", category, "country", country);
    }
}
