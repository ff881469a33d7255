// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkUser.
package com.cyberlink.beautycircle.utility.doserver;

public class DoNetworkUser {
}
