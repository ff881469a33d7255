// Stand-in for the maker's com.perfectcorp.model.network.store.AddProductResponse: the cart after a
// product was added to it.
package com.perfectcorp.model.network.store;

public class AddProductResponse extends BaseQueryShoppingCartResponse {
}
