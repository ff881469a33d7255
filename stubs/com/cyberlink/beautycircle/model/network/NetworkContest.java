// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkContest.
package com.cyberlink.beautycircle.model.network;

public class NetworkContest {
}
