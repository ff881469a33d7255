// Stand-in for the maker's com.pf.common.rx.hangup.RxHangUpSingle: drops a Single's result or error once the
// gate (an activity or fragment watch) says its receiver is gone.
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

public final class RxHangUpSingle {
    private RxHangUpSingle() {
    }

    /** gate: true while the receiver can still take the result. */
    public static <T> SingleTransformer<T, T> create(final ActivityUtils.FeatureGate gate) {
        return upstream -> upstream
                .flatMap(v -> gate.pass() ? Single.just(v) : Single.<T>never())
                .onErrorResumeNext(e -> gate.pass() ? Single.<T>error(e) : Single.<T>never());
    }
}
