package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.librarypicker.photopage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The photo pages' background thread: photo lists are queried on it one after another. */
public final class PhotoPageExecutors {

    public static final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    private PhotoPageExecutors() {
    }
}
