// Stand-in for the maker's com.pf.common.utility.CacheStrategies: how a request combines its cache
// (a DataHandler) with the network. Written by pfnet while this file was an empty shell.
package com.pf.common.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.CachePolicy;

import io.reactivex.Single;

public final class CacheStrategies {
    private CacheStrategies() {
    }

    public enum Strategy {
        /** Always asks the network and stores the response. */
        ALWAYS_NETWORK {
            @Override
            public <R, N> Single<R> apply(DataHandler<R, N> handler, Single<N> network) {
                return network.map(handler::updateCache);
            }
        },
        /**
         * Answers from the cache while its policy is not expired; otherwise (or on a miss) asks the
         * network, and falls back to the cache if the network fails.
         */
        REFRESH_WHEN_EXPIRED {
            @Override
            public <R, N> Single<R> apply(DataHandler<R, N> handler, Single<N> network) {
                Single<R> fresh = ALWAYS_NETWORK.apply(handler, network);
                Single<R> cached = Single.defer(() -> Single.fromFuture(handler.getFromCache()));
                return Single.defer(() -> handler.getCachePolicy().expired
                        ? fresh.onErrorResumeNext(e -> cached.onErrorResumeNext(Single.error(e)))
                        : cached.onErrorResumeNext(fresh));
            }
        };

        public abstract <R, N> Single<R> apply(DataHandler<R, N> handler, Single<N> network);
    }

    /** The cache side of a request: its expiry, how to read it, and how to store a network response. */
    public abstract static class DataHandler<Result, NetworkResponse> {
        public abstract CachePolicy getCachePolicy();

        /** Completes with the cached value, or fails on a miss. */
        public abstract ListenableFuture<Result> getFromCache();

        /** Stores the response and returns the value for the caller. */
        public abstract Result updateCache(NetworkResponse response);
    }
}
