// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkManager {
}
