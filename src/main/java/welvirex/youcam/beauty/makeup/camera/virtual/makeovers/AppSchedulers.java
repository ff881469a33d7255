package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Where the app runs its work off the main thread.
 */
public final class AppSchedulers {
    /** Loads of files, pictures and data that the UI waits for. */
    public static final Scheduler BACKGROUND = Schedulers.io();

    private AppSchedulers() {
    }
}
