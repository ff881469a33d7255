// Stand-in for the maker's com.cyberlink.beautycircle.model.network.UserSession: the signed-in
// account's session on the community server.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.Model;

public class UserSession extends Model {

    public Long userId;

    public static CommunityRequest<UserSession> fetch() {
        return CommunityRequest.query("user/session", UserSession.class, "token", AccountManager.getAccountToken());
    }
}
