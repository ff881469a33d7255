// Stand-in for the maker's com.pf.common.rx.hangup.RxHangUpSingle: drops a Single's result or error once the
// gate (an activity or fragment watch) says its receiver is gone.
package com.pf.common.rx.hangup;

import java.util.function.BooleanSupplier;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

public final class RxHangUpSingle {
    private RxHangUpSingle() {
    }

    /** gate: true while the receiver can still take the result. */
    public static <T> SingleTransformer<T, T> create(final BooleanSupplier gate) {
        return upstream -> upstream
                .flatMap(v -> gate.getAsBoolean() ? Single.just(v) : Single.<T>never())
                .onErrorResumeNext(e -> gate.getAsBoolean() ? Single.<T>error(e) : Single.<T>never());
    }
}
