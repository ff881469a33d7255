// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.SimpleViewHolder.
package com.cyberlink.beautycircle.controller.adapter;

public class SimpleViewHolder {
}
