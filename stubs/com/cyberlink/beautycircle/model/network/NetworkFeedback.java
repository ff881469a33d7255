// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkFeedback.
package com.cyberlink.beautycircle.model.network;

public class NetworkFeedback {
}
