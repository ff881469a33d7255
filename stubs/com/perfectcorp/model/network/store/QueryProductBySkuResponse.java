// Stand-in for the maker's com.perfectcorp.model.network.store.QueryProductBySkuResponse.
package com.perfectcorp.model.network.store;

public class QueryProductBySkuResponse {
}
