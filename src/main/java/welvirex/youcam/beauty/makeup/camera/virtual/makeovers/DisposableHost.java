package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import io.reactivex.disposables.Disposable;

/**
 * Keeps the subscriptions of a screen or panel and disposes them when it goes away.
 */
public interface DisposableHost {
    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
