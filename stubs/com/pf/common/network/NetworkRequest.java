// Stand-in for the maker's com.pf.common.network.NetworkRequest: a CacheableRequest, bound to an activity
// when one is given: its result or error is then dropped once the activity is gone.
package com.pf.common.network;

import android.app.Activity;

import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;

public final class NetworkRequest<T> {
    private final CacheableRequest<T> request;
    private final Activity activity;

    NetworkRequest(CacheableRequest<T> request, Activity activity) {
        this.request = request;
        this.activity = activity;
    }

    public NetworkRequest<T> setCacheStrategy(CacheStrategies.Strategy cacheStrategy) {
        request.setCacheStrategy(cacheStrategy);
        return this;
    }

    public Single<T> toSingle() {
        return activity == null ? request.request()
                : request.request().compose(RxHangUpSingle.<T>create(PermissionChecker.forActivity(activity)));
    }
}
