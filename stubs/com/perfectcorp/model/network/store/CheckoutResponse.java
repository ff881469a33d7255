// Stand-in for the maker's com.perfectcorp.model.network.store.CheckoutResponse: where the checkout
// page of a cart is.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class CheckoutResponse extends Model {
    public String targetUrl;
}
