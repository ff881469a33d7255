// Stand-in for the maker's com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse: a
// shopping cart's id and how many items it holds.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class BaseQueryShoppingCartResponse extends Model {
    public String cartId;
    public int totalQuantity;
}
