// Stand-in for the maker's com.pf.common.rx.schedulers.MoreSchedulers: the background scheduler (RxJava's io pool).
package com.pf.common.rx.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class MoreSchedulers {
    private MoreSchedulers() {
    }

    public static Scheduler background() {
        return Schedulers.io();
    }
}
