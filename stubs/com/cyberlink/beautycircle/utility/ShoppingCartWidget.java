// Stand-in for the maker's com.cyberlink.beautycircle.utility.ShoppingCartWidget.
package com.cyberlink.beautycircle.utility;

public class ShoppingCartWidget {
}
