// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity.
package com.cyberlink.beautycircle.controller.activity;

public class LiveAudienceActivity {
}
