// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkUser.
package com.cyberlink.beautycircle.model.network;

public class NetworkUser {
}
