// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkManager.
package com.cyberlink.beautycircle.model.network;

public class NetworkManager {
}
