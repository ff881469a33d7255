// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.PfWebShopActivity.
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity {
}
