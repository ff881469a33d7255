// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkStore.
package com.cyberlink.beautycircle.model.network;

public class NetworkStore {
}
