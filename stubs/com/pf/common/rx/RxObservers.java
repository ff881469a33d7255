// Stand-in for the maker's com.pf.common.rx.RxObservers (also called as Observers, CompletableObservers,
// CompletableSubscribers, SingleSubscribers, RxSubscribers, RxActions, RxCallbacks, RxUtils, RxHelper.noOp,
// RxDisposables, Actions.wrap, AsyncHelper.observer, ObserverFactory): observers for any Rx source that hand the
// value or completion to a callback and log errors.
package com.pf.common.rx;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.plugins.RxJavaPlugins;

public final class RxObservers {
    private RxObservers() {
    }

    /** Observer of a Completable, Single, Maybe or Observable. */
    public static final class AnyObserver<T> implements CompletableObserver, SingleObserver<T>, MaybeObserver<T>, Observer<T> {
        private final Consumer<? super T> onValue;
        private final Action onDone;
        private final Consumer<? super Throwable> onError;

        AnyObserver(Consumer<? super T> onValue, Action onDone, Consumer<? super Throwable> onError) {
            this.onValue = onValue;
            this.onDone = onDone;
            this.onError = onError;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(T value) {
            try {
                onValue.accept(value);
            } catch (Throwable t) {
                onError(t);
            }
        }

        @Override
        public void onSuccess(T value) {
            onNext(value);
            onComplete();
        }

        @Override
        public void onComplete() {
            try {
                onDone.run();
            } catch (Throwable t) {
                onError(t);
            }
        }

        @Override
        public void onError(Throwable e) {
            try {
                onError.accept(e);
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }
    }

    /** Ignores the result; logs errors. */
    public static <T> AnyObserver<T> empty() {
        return new AnyObserver<T>(Functions.emptyConsumer(), Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER);
    }

    /** Runs the action on completion or success. */
    public static <T> AnyObserver<T> onComplete(Action action) {
        return new AnyObserver<T>(Functions.emptyConsumer(), action, MainScheduler.ERROR_CONSUMER);
    }

    /** Hands each value to the consumer. */
    public static <T> AnyObserver<T> from(Consumer<? super T> consumer) {
        return new AnyObserver<T>(consumer, Functions.EMPTY_ACTION, MainScheduler.ERROR_CONSUMER);
    }

    /** Hands an error to the consumer instead of the log. */
    public static <T> AnyObserver<T> onError(Consumer<? super Throwable> consumer) {
        return new AnyObserver<T>(Functions.emptyConsumer(), Functions.EMPTY_ACTION, consumer);
    }
}
