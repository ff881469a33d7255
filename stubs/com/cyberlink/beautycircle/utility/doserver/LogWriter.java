// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.LogWriter.
package com.cyberlink.beautycircle.utility.doserver;

public class LogWriter {
}
