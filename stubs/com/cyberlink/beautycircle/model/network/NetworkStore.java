// Stand-in for the maker's shop client, com.cyberlink.beautycircle.model.network.NetworkStore. No
// shop server can be had here: carts are kept in this process (an added product counts one item),
// and no product is known, so a product query finds none.
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public enum NetworkStore {
    INSTANCE;

    private final AtomicLong nextCartId = new AtomicLong(1);
    private final Map<Long, List<String>> carts = new ConcurrentHashMap<>();

    /** The products of the skus: none are known here. */
    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductBySku(Collection<String> skuGuids) {
        return Futures.immediateFuture(new ArrayList<>());
    }

    /** Adds the product to the cart, making a new cart when there is none yet. */
    public ListenableFuture<AddProductResponse> addProduct(String productId, Long cartId) {
        long id = cartId != null && carts.containsKey(cartId) ? cartId : nextCartId.getAndIncrement();
        List<String> items = carts.computeIfAbsent(id, k -> new ArrayList<>());
        AddProductResponse response = new AddProductResponse();
        synchronized (items) {
            items.add(productId);
            response.totalQuantity = items.size();
        }
        response.cartId = String.valueOf(id);
        return Futures.immediateFuture(response);
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long cartId, String cookie) {
        QueryShoppingCartResponse response = new QueryShoppingCartResponse();
        List<String> items = cartId == null ? null : carts.get(cartId);
        if (items != null) {
            response.cartId = String.valueOf(cartId);
            synchronized (items) {
                response.totalQuantity = items.size();
            }
        }
        return Futures.immediateFuture(response);
    }
}
