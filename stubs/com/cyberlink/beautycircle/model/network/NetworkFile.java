// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkFile.
package com.cyberlink.beautycircle.model.network;

public class NetworkFile {
}
