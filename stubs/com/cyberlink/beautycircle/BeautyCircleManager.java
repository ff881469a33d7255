// Stand-in for the maker's com.cyberlink.beautycircle.BeautyCircleManager.
package com.cyberlink.beautycircle;

public class BeautyCircleManager {
}
