// Stand-in for the maker's com.cyberlink.beautycircle.model.UserSetting: a user's privacy settings on
// the community server.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class UserSetting extends Model {
    public Boolean autoFollow;
    public Boolean messageNotFollowed;
}
