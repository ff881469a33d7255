// Stand-in for the maker's community discover shop page, com.cyberlink.beautycircle.controller
// .activity.DiscoverWebShopActivity: the web shop screen opening the intent's "RedirectUrl".
package com.cyberlink.beautycircle.controller.activity;

public class DiscoverWebShopActivity extends BaseWebShopActivity {
}
