// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.DiscoverWebShopActivity.
package com.cyberlink.beautycircle.controller.activity;

public class DiscoverWebShopActivity {
}
