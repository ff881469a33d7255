// Stand-in for the maker's com.pf.common.rx.hangup.RxHangUpCompletable: drops a Completable's completion or error
// once the gate (an activity or fragment watch) says its receiver is gone.
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;

public final class RxHangUpCompletable {
    private RxHangUpCompletable() {
    }

    /** gate: true while the receiver can still take the result. */
    public static CompletableTransformer create(final ActivityUtils.FeatureGate gate) {
        return upstream -> upstream
                .andThen(Completable.defer(() -> gate.pass() ? Completable.complete() : Completable.never()))
                .onErrorResumeNext(e -> gate.pass() ? Completable.error(e) : Completable.never());
    }
}
