// Stand-in for the maker's com.perfectcorp.model.network.store.CheckoutResponse.
package com.perfectcorp.model.network.store;

public class CheckoutResponse {
}
