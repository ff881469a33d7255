// Stand-in for the maker's community product page, com.cyberlink.beautycircle.controller.activity
// .PfWebShopActivity: the web shop screen opening the intent's "RedirectUrl".
package com.cyberlink.beautycircle.controller.activity;

public class PfWebShopActivity extends BaseWebShopActivity {
}
