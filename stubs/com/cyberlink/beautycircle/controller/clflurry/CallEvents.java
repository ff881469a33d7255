// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.CallEvents: where the next
// sign-in or post was asked for, for the community's analytics events.
package com.cyberlink.beautycircle.controller.clflurry;

public final class CallEvents {

    public static final String SHOP_CART = "shop_cart";

    public static volatile String source = "";
    public static volatile String sourceType = "";
    public static volatile String createPostSource = "";

    private CallEvents() {
    }
}
