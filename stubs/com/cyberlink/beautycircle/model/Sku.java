// Stand-in for the maker's com.cyberlink.beautycircle.model.Sku: a store SKU; here its ids as the
// product preview list gives them.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Sku extends Model {

    /** A SKU's product id and the id the makeup data knows it by. */
    public static class SkuId extends Model {
        public Long id;
        public String exSkuId;
    }
}
