// Stand-in for the maker's com.cyberlink.beautycircle.utility.BcNetworkHistory.
package com.cyberlink.beautycircle.utility;

public class BcNetworkHistory {
}
