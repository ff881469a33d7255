// Stand-in for the maker's com.cyberlink.beautycircle.utility.BcNetworkHistory: the community
// library's request history. It makes no requests here, so the history is empty.
package com.cyberlink.beautycircle.utility;

import com.pf.common.utility.NetworkHistoryEntry;

import java.util.ArrayList;

public final class BcNetworkHistory {

    private BcNetworkHistory() {
    }

    public static ArrayList<NetworkHistoryEntry> getEntries() {
        return new ArrayList<>();
    }
}
