// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class PostContentTextView {
}
