// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkCall {
}
