// Stand-in for the maker's com.cyberlink.beautycircle.controller.fragment.PostListFragment.
package com.cyberlink.beautycircle.controller.fragment;

public class PostListFragment {
}
