package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pf.common.AppContext;

/**
 * The application: every caller uses it as the app's Context, and it runs work on the main thread.
 */
public class Globals extends Application {

    /** The screens that the app looks up by kind. */
    public enum ActivityType {
        EditView, BeautyTipCategory, BeautyTipFilm, BeautyTipOneFilm, SINGLE_TOP_WEB_VIEWER
    }

    private static Globals instance;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static Globals getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
    }

    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        MAIN_HANDLER.removeCallbacks(runnable);
    }

    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
