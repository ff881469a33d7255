// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.PostActivity.
package com.cyberlink.beautycircle.controller.activity;

public class PostActivity {
}
