// Stand-in for the maker's com.cyberlink.beautycircle.controller.activity.MainActivity.
package com.cyberlink.beautycircle.controller.activity;

public class MainActivity {
}
