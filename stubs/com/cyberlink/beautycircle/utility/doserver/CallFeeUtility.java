// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.CallFeeUtility.
package com.cyberlink.beautycircle.utility.doserver;

public class CallFeeUtility {
}
