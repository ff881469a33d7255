// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointHelper.
package com.cyberlink.beautycircle.utility;

public class PointHelper {
}
