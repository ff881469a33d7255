// Stand-in for the maker's com.cyberlink.beautycircle.model.MeTabItem: the lists of a user's profile.
package com.cyberlink.beautycircle.model;

public final class MeTabItem {

    public enum MeListMode { Unknown }

    private MeTabItem() {
    }
}
