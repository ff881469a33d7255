// Stand-in for the maker's com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse.
package com.perfectcorp.model.network.store;

public class BaseQueryShoppingCartResponse {
}
