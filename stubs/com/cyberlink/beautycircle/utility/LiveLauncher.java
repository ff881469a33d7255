// Stand-in for the maker's com.cyberlink.beautycircle.utility.LiveLauncher.
package com.cyberlink.beautycircle.utility;

public class LiveLauncher {
}
