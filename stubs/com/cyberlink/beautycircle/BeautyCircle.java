// Stand-in for the maker's com.cyberlink.beautycircle.BeautyCircle.
package com.cyberlink.beautycircle;

public class BeautyCircle {
}
