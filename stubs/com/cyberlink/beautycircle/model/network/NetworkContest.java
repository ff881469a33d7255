// Stand-in for the maker's com.cyberlink.beautycircle.model.network.NetworkContest: the community
// server's contest requests.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Contest;

public final class NetworkContest {

    private NetworkContest() {
    }

    public static CommunityRequest<Contest.ContestInfoResult> getContestInfo(long contestId) {
        return CommunityRequest.query("contest/info", Contest.ContestInfoResult.class, "contestId", contestId);
    }
}
