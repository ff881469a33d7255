// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class EndlessProgressItem {
}
