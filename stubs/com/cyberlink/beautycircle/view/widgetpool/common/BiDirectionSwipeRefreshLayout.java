// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class BiDirectionSwipeRefreshLayout {
}
