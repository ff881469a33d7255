// Stand-in for the maker's com.cyberlink.beautycircle.utility.CartManager: the state of one shopping
// cart that the shop's web pages are told about (its cookie and how many items it holds).
package com.cyberlink.beautycircle.utility;

public class CartManager {

    /** The cart's cookie (key and value) and item count. */
    public static final class CheckoutInfo {
        private final String key;
        private final String value;
        private final int itemCount;

        CheckoutInfo(String key, String value, int itemCount) {
            this.key = key;
            this.value = value;
            this.itemCount = itemCount;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    private static final String COOKIE_KEY = "cartId";

    private String cookies = "";
    private String cartId;
    private int itemCount;

    public synchronized void setCookies(String cookies) {
        this.cookies = cookies == null ? "" : cookies;
    }

    public synchronized void update(String cartId, int itemCount) {
        this.cartId = cartId;
        this.itemCount = itemCount;
    }

    synchronized String getCartId() {
        return cartId;
    }

    /** Null until the cart exists. */
    public synchronized CheckoutInfo getCheckoutInfo() {
        return cartId == null ? null : new CheckoutInfo(COOKIE_KEY, cartId, itemCount);
    }
}
