// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.ServerLogger: a log of debug
// and error lines.
package com.cyberlink.beautycircle.utility.doserver;

public interface ServerLogger {
    void debug(String tag, String message);

    void error(String tag, String message);
}
