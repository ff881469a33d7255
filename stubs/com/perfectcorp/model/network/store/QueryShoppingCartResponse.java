// Stand-in for the maker's com.perfectcorp.model.network.store.QueryShoppingCartResponse.
package com.perfectcorp.model.network.store;

public class QueryShoppingCartResponse {
}
