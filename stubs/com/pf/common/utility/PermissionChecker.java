// Stand-in for the maker's com.pf.common.utility.PermissionChecker: a FeatureGate that passes while
// its Activity or Fragment is alive, and wrappers that let callbacks and listeners through only then.
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.concurrent.ResultCallback2;

public final class PermissionChecker implements ActivityUtils.FeatureGate {
    private final ActivityUtils.FeatureGate[] gates;

    private PermissionChecker(ActivityUtils.FeatureGate... gates) {
        this.gates = gates;
    }

    public static PermissionChecker forActivity(final Activity activity) {
        return new PermissionChecker(() -> ActivityUtils.isAlive(activity));
    }

    public static PermissionChecker forFragment(final Fragment fragment) {
        return new PermissionChecker(() -> ActivityUtils.isFragmentAlive(fragment));
    }

    public static PermissionChecker allOf(ActivityUtils.FeatureGate... gates) {
        return new PermissionChecker(gates);
    }

    @Override
    public boolean pass() {
        for (ActivityUtils.FeatureGate gate : gates) {
            if (gate == null || !gate.pass()) {
                return false;
            }
        }
        return true;
    }

    public static void runIfPass(ActivityUtils.FeatureGate gate, Runnable runnable) {
        if (gate.pass()) {
            runnable.run();
        }
    }

    /** Passes each result, and a ResultCallback2's onComplete, on only while the gate passes. */
    public static <T> ResultCallback2<T> guard(final ActivityUtils.FeatureGate gate, final FutureCallback<T> callback) {
        return new ResultCallback2<T>() {
            @Override
            public void onSuccess(T result) {
                if (gate.pass()) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (gate.pass()) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onCancel() {
                if (callback instanceof ResultCallback2 && gate.pass()) {
                    ((ResultCallback2<T>) callback).onCancel();
                }
            }

            @Override
            public void onComplete() {
                if (callback instanceof ResultCallback2 && gate.pass()) {
                    ((ResultCallback2<T>) callback).onComplete();
                }
            }
        };
    }

    public static Runnable guard(ActivityUtils.FeatureGate gate, Runnable runnable) {
        return () -> runIfPass(gate, runnable);
    }

    public static View.OnClickListener guard(ActivityUtils.FeatureGate gate, View.OnClickListener listener) {
        return view -> {
            if (gate.pass()) {
                listener.onClick(view);
            }
        };
    }

    public static DialogInterface.OnClickListener guard(ActivityUtils.FeatureGate gate, DialogInterface.OnClickListener listener) {
        return (dialog, which) -> {
            if (gate.pass()) {
                listener.onClick(dialog, which);
            }
        };
    }

    public static DialogInterface.OnDismissListener wrapDismiss(ActivityUtils.FeatureGate gate, DialogInterface.OnDismissListener listener) {
        return dialog -> {
            if (gate.pass()) {
                listener.onDismiss(dialog);
            }
        };
    }
}
