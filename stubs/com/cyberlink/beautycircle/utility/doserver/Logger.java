// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.Logger.
package com.cyberlink.beautycircle.utility.doserver;

public class Logger {
}
