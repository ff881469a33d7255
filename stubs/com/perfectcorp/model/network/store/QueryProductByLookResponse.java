// Stand-in for the maker's com.perfectcorp.model.network.store.QueryProductByLookResponse.
package com.perfectcorp.model.network.store;

public class QueryProductByLookResponse {
}
