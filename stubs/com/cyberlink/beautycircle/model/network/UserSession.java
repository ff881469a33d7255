// Stand-in for the maker's com.cyberlink.beautycircle.model.network.UserSession.
package com.cyberlink.beautycircle.model.network;

public class UserSession {
}
