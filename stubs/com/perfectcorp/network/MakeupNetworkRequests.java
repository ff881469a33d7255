// Stand-in for the maker's com.perfectcorp.network.MakeupNetworkRequests.
package com.perfectcorp.network;

public class MakeupNetworkRequests {
}
