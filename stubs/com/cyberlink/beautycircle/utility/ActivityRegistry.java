// Stand-in for the maker's com.cyberlink.beautycircle.utility.ActivityRegistry.
package com.cyberlink.beautycircle.utility;

public class ActivityRegistry {
}
