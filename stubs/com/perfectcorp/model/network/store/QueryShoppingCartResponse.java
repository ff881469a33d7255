// Stand-in for the maker's com.perfectcorp.model.network.store.QueryShoppingCartResponse: the answer
// to a shopping cart query.
package com.perfectcorp.model.network.store;

public class QueryShoppingCartResponse extends BaseQueryShoppingCartResponse {
}
