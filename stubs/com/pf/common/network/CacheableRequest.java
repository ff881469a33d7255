// Stand-in for the maker's com.pf.common.network.CacheableRequest: a server request whose subclass
// fetches it (fetch) through a cache strategy, at a task priority; request() runs that fetch, cache
// reads included, off the caller's thread.
package com.pf.common.network;

import android.app.Activity;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public abstract class CacheableRequest<T> {
    protected CacheStrategies.Strategy cacheStrategy = CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.RequestOption requestOption;

    public CacheableRequest<T> setCacheStrategy(CacheStrategies.Strategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }

    public CacheableRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public abstract Single<T> fetch();

    public Single<T> request() {
        return Single.defer(this::fetch).subscribeOn(Schedulers.io());
    }

    public NetworkRequest<T> build() {
        return new NetworkRequest<>(this, null);
    }

    /** This request, answering only while the activity is alive. */
    public NetworkRequest<T> build(Activity activity) {
        return new NetworkRequest<>(this, activity);
    }
}
