// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.ShareInActivity.
package com.cyberlink.beautycircle.controller.activity;

public class ShareInActivity {
}
