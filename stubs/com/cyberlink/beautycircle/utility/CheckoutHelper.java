// Stand-in for the maker's com.cyberlink.beautycircle.utility.CheckoutHelper.
package com.cyberlink.beautycircle.utility;

public class CheckoutHelper {
}
