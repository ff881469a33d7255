// Stand-in for the maker's com.pf.common.concurrent.FutureChain (also imported from the async and futures
// packages): a ListenableFuture that chains further steps, each run when the previous one succeeds.
package com.pf.common.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

public final class FutureChain<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FutureChain(ListenableFuture<V> delegate) {
        super(delegate);
    }

    @SuppressWarnings("unchecked")
    public static <V> FutureChain<V> of(ListenableFuture<? extends V> future) {
        return future instanceof FutureChain ? (FutureChain<V>) future : new FutureChain<>((ListenableFuture<V>) future);
    }

    /** Runs the callback when the chain ends (AsyncHelper.addCallback). */
    public FutureChain<V> addCallback(com.google.common.util.concurrent.FutureCallback<? super V> callback) {
        return AsyncHelper.addCallback(this, callback);
    }

    public <T> FutureChain<T> thenAsync(AsyncFunction<? super V, T> function) {
        return new FutureChain<>(Futures.transformAsync(delegate(), function, MoreExecutors.directExecutor()));
    }

    public <T> FutureChain<T> thenApply(Function<? super V, T> function) {
        return new FutureChain<>(Futures.transform(delegate(), function, MoreExecutors.directExecutor()));
    }
}
