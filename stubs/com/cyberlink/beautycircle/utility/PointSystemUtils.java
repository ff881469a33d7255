// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointSystemUtils.
package com.cyberlink.beautycircle.utility;

public class PointSystemUtils {
}
