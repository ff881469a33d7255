// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkLogger.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkLogger {
}
