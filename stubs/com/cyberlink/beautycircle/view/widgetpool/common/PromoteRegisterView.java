// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class PromoteRegisterView {
}
