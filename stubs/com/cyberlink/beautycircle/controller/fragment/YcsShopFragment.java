// Stand-in for the maker's community shop page, com.cyberlink.beautycircle.controller.fragment
// .YcsShopFragment: only its link handler is used by the app; the page can't be had here.
package com.cyberlink.beautycircle.controller.fragment;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.CartManager;
import com.cyberlink.beautycircle.utility.js.JsUrlHandler;

public final class YcsShopFragment {

    private YcsShopFragment() {
    }

    /** Takes the shop page's "shop_cart" links that tell the cart's id and item count. */
    public static class ShopUrlHandler extends JsUrlHandler {
        private final CartManager cartManager;

        public ShopUrlHandler(String scheme, CartManager cartManager) {
            super(scheme, "shop_cart");
            this.cartManager = cartManager;
        }

        @Override
        protected void onHandle(Uri uri) {
            String cartId = uri.getQueryParameter("cartId");
            String count = uri.getQueryParameter("count");
            if (cartId != null) {
                cartManager.update(cartId, count == null ? 0 : Integer.parseInt(count));
            }
        }
    }
}
