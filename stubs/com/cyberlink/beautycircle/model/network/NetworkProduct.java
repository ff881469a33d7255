// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkProduct.
package com.cyberlink.beautycircle.model.network;

public class NetworkProduct {
}
