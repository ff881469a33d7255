// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkBrand {
}
