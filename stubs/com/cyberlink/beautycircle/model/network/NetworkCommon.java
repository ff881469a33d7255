// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkCommon.
package com.cyberlink.beautycircle.model.network;

public class NetworkCommon {
}
