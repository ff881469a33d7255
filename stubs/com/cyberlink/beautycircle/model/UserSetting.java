// Stand-in for the maker's com.cyberlink.beautycircle.model.UserSetting.
package com.cyberlink.beautycircle.model;

public class UserSetting {
}
