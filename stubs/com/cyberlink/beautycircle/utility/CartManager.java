// Stand-in for the maker's com.cyberlink.beautycircle.utility.CartManager.
package com.cyberlink.beautycircle.utility;

public class CartManager {
}
