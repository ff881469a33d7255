// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.ObservableRelativeLayout.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class ObservableRelativeLayout {
}
