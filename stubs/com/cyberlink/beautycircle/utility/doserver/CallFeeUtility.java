// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.CallFeeUtility: asks the video
// consultation server what a call with an advisor costs, answered as the address of its fee page.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.UrlParams;

public final class CallFeeUtility {

    private CallFeeUtility() {
    }

    public static ListenableFuture<UrlParams> queryFee(DoNetworkUser.BAInfo baInfo, String previousPage) {
        SettableFuture<UrlParams> future = SettableFuture.create();
        CommunityRequest.<String>query("do/call/fee", String.class,
                "baId", baInfo == null ? null : baInfo.getBaId(), "previousPage", previousPage)
                .toSingle()
                .subscribe(url -> future.set(new UrlParams(url)), future::setException);
        return future;
    }
}
