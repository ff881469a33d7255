// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.ServerLogger.
package com.cyberlink.beautycircle.utility.doserver;

public class ServerLogger {
}
