// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkBA.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkBA {
}
