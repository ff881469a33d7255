// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.FollowingPostAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class FollowingPostAdapter {
}
