package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;

import io.reactivex.Observable;

/**
 * Emits the activity each time it is shown (resumed with window focus), and completes when it is
 * destroyed.
 */
public interface ActivityProvider {
    Observable<Activity> observeActivity();
}
