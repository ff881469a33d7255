// Stand-in for the maker's com.cyberlink.beautycircle.utility.EuCountry.
package com.cyberlink.beautycircle.utility;

public class EuCountry {
}
