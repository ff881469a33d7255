// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkLookType: the categories a
// look is posted under, from the community server.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.LookType;
import com.google.gson.reflect.TypeToken;

public final class NetworkLookType {

    private NetworkLookType() {
    }

    public static CommunityRequest<NetworkCommon.ListResult<LookType>> listTypes() {
        return CommunityRequest.query("look/types", new TypeToken<NetworkCommon.ListResult<LookType>>() {}.getType());
    }
}
