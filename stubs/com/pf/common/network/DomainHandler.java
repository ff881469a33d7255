// Stand-in for the maker's com.pf.common.network.DomainHandler: the app's hook that resolves the
// server domain (YMKInitDomainHandler) before NetworkTaskManager sends requests.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

public interface DomainHandler {
    ListenableFuture<String> requestDomain(NetworkTaskManager.MakeupNetworkRequests request);
}
