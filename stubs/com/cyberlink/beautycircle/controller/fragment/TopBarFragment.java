// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.TopBarFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class TopBarFragment {
}
