// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.PfBasePostListAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class PfBasePostListAdapter {
}
