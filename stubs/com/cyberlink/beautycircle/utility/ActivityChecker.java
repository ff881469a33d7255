// Stand-in for the maker's com.cyberlink.beautycircle.utility.ActivityChecker.
package com.cyberlink.beautycircle.utility;

public class ActivityChecker {
}
