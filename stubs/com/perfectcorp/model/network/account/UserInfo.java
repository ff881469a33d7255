// Stand-in for the maker's com.perfectcorp.model.network.account.UserInfo: a signed-in user as the
// account server describes it.
package com.perfectcorp.model.network.account;

import android.net.Uri;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class UserInfo extends Model {

    public long id;
    public String displayName;
    public Uri avatarUrl;
    public String region;
    public String email;
    public java.util.Date birthDay;
    /** The user's coins for calls; null where the server sends none. */
    public Credit credit;

    public static class Credit extends Model {
        public Long credit;
        public Long timeLimitCoin;
    }

    /** The server's answer to an in-app-purchase check. */
    public static class CheckIAPResponse extends Model {
        public ArrayList<CheckIAPInfo> results = new ArrayList<>();
    }

    /** One subscription record of the user. */
    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }
}
