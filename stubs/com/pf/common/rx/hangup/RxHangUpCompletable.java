// Stand-in for the maker's com.pf.common.rx.hangup.RxHangUpCompletable: drops a Completable's completion or error
// once the gate (an activity or fragment watch) says its receiver is gone.
package com.pf.common.rx.hangup;

import java.util.function.BooleanSupplier;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;

public final class RxHangUpCompletable {
    private RxHangUpCompletable() {
    }

    /** gate: true while the receiver can still take the result. */
    public static CompletableTransformer create(final BooleanSupplier gate) {
        return upstream -> upstream
                .andThen(Completable.defer(() -> gate.getAsBoolean() ? Completable.complete() : Completable.never()))
                .onErrorResumeNext(e -> gate.getAsBoolean() ? Completable.error(e) : Completable.never());
    }
}
