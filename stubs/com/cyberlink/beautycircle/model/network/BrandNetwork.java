// Stand-in for the maker's com.cyberlink.beautycircle.model.network.BrandNetwork: the brands of the
// brand wall, from the community server.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class BrandNetwork extends Model {

    public static class Brand extends Model {
        public Long id;
        public String name;
    }

    public ArrayList<Brand> results = new ArrayList<>();

    public static CommunityRequest<BrandNetwork> listBrands() {
        return CommunityRequest.query("brand/list", BrandNetwork.class);
    }
}
