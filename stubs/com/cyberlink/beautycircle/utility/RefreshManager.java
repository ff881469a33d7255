// Stand-in for the maker's com.cyberlink.beautycircle.utility.RefreshManager.
package com.cyberlink.beautycircle.utility;

public class RefreshManager {
}
