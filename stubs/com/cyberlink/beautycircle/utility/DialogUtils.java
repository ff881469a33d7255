// Stand-in for the maker's com.cyberlink.beautycircle.utility.DialogUtils.
package com.cyberlink.beautycircle.utility;

public class DialogUtils {
}
