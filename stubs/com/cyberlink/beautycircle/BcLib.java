// Stand-in for the maker's com.cyberlink.beautycircle.BcLib.
package com.cyberlink.beautycircle;

public class BcLib {
}
