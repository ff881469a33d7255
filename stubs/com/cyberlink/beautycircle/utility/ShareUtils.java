// Stand-in for the maker's com.cyberlink.beautycircle.utility.ShareUtils.
package com.cyberlink.beautycircle.utility;

public class ShareUtils {
}
