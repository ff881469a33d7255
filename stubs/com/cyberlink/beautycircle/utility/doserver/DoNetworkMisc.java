// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkMisc {
}
