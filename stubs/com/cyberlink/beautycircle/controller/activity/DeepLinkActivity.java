// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.
package com.cyberlink.beautycircle.controller.activity;

public class DeepLinkActivity {
}
