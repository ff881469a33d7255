// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkLookType.
package com.cyberlink.beautycircle.model.network;

public class NetworkLookType {
}
