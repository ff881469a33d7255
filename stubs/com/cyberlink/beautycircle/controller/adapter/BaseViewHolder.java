// Stand-in for the maker's com.cyberlink.beautycircle.controller.adapter.BaseViewHolder.
package com.cyberlink.beautycircle.controller.adapter;

public class BaseViewHolder {
}
