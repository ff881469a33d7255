// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.YcsShopFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class YcsShopFragment {
}
