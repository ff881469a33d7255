// Stand-in for the maker's com.perfectcorp.model.network.store.QueryProductByLookResponse: the store
// products of one look.
package com.perfectcorp.model.network.store;

import java.util.ArrayList;
import java.util.List;

public class QueryProductByLookResponse extends QueryProductBySkuResponse {
    public String lookGuid;
    public String sourceType;
    public List<QueryProductBySkuResponse> productRefs = new ArrayList<>();
}
