// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.WebViewerActivity.
package com.cyberlink.beautycircle.controller.activity;

public class WebViewerActivity {
}
