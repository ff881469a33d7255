// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.LogWriter: writes a line to a
// log.
package com.cyberlink.beautycircle.utility.doserver;

public interface LogWriter {
    void write(String tag, String message);
}
