// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkCommon: the shapes that
// community server answers share.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class NetworkCommon {

    private NetworkCommon() {
    }

    /** A page of a list: its items and how many there are in all. */
    public static class ListResult<T> extends Model {
        public Integer totalSize;
        public ArrayList<T> results = new ArrayList<>();
    }
}
