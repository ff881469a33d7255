// Stand-in for the maker's com.perfectcorp.model.network.store.AddProductResponse.
package com.perfectcorp.model.network.store;

public class AddProductResponse {
}
