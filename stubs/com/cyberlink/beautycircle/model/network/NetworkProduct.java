// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkProduct: the products with
// a preview, from the community server.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Sku;
import com.google.gson.reflect.TypeToken;

public final class NetworkProduct {

    private NetworkProduct() {
    }

    public static CommunityRequest<NetworkCommon.ListResult<Sku.SkuId>> listProductPreview(int offset, int limit) {
        return CommunityRequest.query("product/preview", new TypeToken<NetworkCommon.ListResult<Sku.SkuId>>() {}.getType(),
                "offset", offset, "limit", limit);
    }
}
