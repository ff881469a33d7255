// Stand-in for the maker's com.cyberlink.beautycircle.BaseArcMenuActivity.
package com.cyberlink.beautycircle;

public class BaseArcMenuActivity {
}
