// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

public class DraggableLivePanel {
}
