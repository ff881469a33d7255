// Stand-in for the maker's com.cyberlink.beautycircle.BeautyCirclePreferences.
package com.cyberlink.beautycircle;

public class BeautyCirclePreferences {
}
