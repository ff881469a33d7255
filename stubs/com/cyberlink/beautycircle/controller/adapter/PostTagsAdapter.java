// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.PostTagsAdapter.
package com.cyberlink.beautycircle.controller.adapter;

public class PostTagsAdapter {
}
