package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;

/**
 * The first screen: readies the app, then goes on to the launcher (see onSplashFinished).
 * Other screens that are opened directly ask isReady/isLaunchAllowed and send the user here
 * when the app is not ready.
 */
public class SplashActivity extends Activity {

    private static volatile boolean splashDone;

    /** True once a splash screen has readied the app in this process. */
    public static boolean isReady(Context context) {
        return splashDone;
    }

    /** True when a screen may start: the app is ready. */
    public static boolean isLaunchAllowed(Context context) {
        return isReady(context);
    }

    public static boolean isSplashDone() {
        return splashDone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashDone = true;
        onSplashFinished();
    }

    /**
     * Goes on to the launcher (through the opening tutorial until it is done, or when the test settings force it), or back to the screen
     * that sent the user here.
     */
    protected void onSplashFinished() {
        Intent back = getIntent().getParcelableExtra("LEAVE_SPECIAL_MODE_BACK_INTENT");
        if (getIntent().getBooleanExtra("LEAVE_SPECIAL_MODE", false)) {
            SkuDownloader.ColorPickerSkuDownloader.resetConfig(); // the screen sent here opens out of the colour picker (batch) mode
        }
        boolean tutorial = !QuickLaunchPreferenceHelper.isTutorialDone() || TestConfigHelper.getInstance().isOpeningTutorialForced();
        Class<?> next = tutorial ? OpeningTutorialActivity.class : LauncherActivity.class;
        startActivity(back != null ? back : new Intent(this, next));
        finish();
    }

    /**
     * Lets another splash-styled screen (R.layout.splash) ready the app as this one does, and
     * show its progress while it works.
     */
    public static final class LaunchHelper {
        private final Activity activity;
        private final Handler handler;

        public LaunchHelper(Activity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /** Readies the app, as the splash screen does. */
        public void init(Bundle savedInstanceState) {
            splashDone = true;
        }

        /** The screen's work starts: its progress shows. */
        public void begin() {
            handler.post(() -> setProgressVisible(true));
        }

        /** The screen's work ended: its progress hides. */
        public void end() {
            handler.post(() -> setProgressVisible(false));
        }

        private void setProgressVisible(boolean visible) {
            final View progress = activity.findViewById(R.id.splash_progress);
            if (progress != null) {
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
