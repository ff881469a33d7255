// Stand-in for the maker's com.cyberlink.beautycircle.model.MeTabItem.
package com.cyberlink.beautycircle.model;

public class MeTabItem {
}
