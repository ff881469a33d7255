// Stand-in for the maker's com.cyberlink.beautycircle.BaseActivity.
package com.cyberlink.beautycircle;

public class BaseActivity {
}
