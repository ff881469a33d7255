// Stand-in for the maker's com.cyberlink.beautycircle.utility.RecyclerHelper.
package com.cyberlink.beautycircle.utility;

public class RecyclerHelper {
}
