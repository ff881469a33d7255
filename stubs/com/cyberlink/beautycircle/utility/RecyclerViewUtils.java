// Stand-in for the maker's com.cyberlink.beautycircle.utility.RecyclerViewUtils.
package com.cyberlink.beautycircle.utility;

public class RecyclerViewUtils {
}
