// Stand-in for the maker's com.cyberlink.beautycircle.model.network.BrandNetwork.
package com.cyberlink.beautycircle.model.network;

public class BrandNetwork {
}
