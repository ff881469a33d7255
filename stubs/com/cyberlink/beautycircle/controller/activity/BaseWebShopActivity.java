// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.BaseWebShopActivity.
package com.cyberlink.beautycircle.controller.activity;

public class BaseWebShopActivity {
}
