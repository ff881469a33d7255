/*
 * Shows the splash layout while it applies an exclusive-mode id passed in the launch intent, then
 * closes itself. Without intent extras it finishes at once. It also finishes without further work
 * when the id is empty or quick launch is enabled. Otherwise `launchHelper` is initialised, then
 * bracketed by `begin` and `end` around the asynchronous `ExclusiveModeUnit.enter` call. On
 * failure an error dialog sends the user to the home screen.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;

import widget.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity {
    private final Handler handler = new Handler();
    /**
     * Built at field-initialisation time with the shared `handler`, so it exists before `onCreate`
     * runs. It is initialised only when the intent carries extras.
     */
    private final SplashActivity.LaunchHelper launchHelper = new SplashActivity.LaunchHelper(this, handler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // For LaunchHelper - Start
        if (getIntent() != null && getIntent().getExtras() != null) {
            // `init` must run before `begin` and `end` in `enterExclusiveMode`. The early return
            // below guarantees that order.
            launchHelper.init(savedInstanceState);
        }
        else {
            finish();
            return;
        }
        // For LaunchHelper - End

        if (!TextUtils.isEmpty(getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                && !QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
            // Exclusive mode is entered only when an id is present and quick launch is off. Every
            // other combination just closes the activity.
            enterExclusiveMode();
        } else {
            finish();
        }

    }

    private void enterExclusiveMode() {
        // `begin` runs before the subscription is created. The `doFinally` below pairs it with
        // `end` on success, error or disposal.
        launchHelper.begin();

        // Registering the subscription through `addDisposable` ties it to the activity's
        // disposable bookkeeping rather than leaving it unowned.
        addDisposable(
                ExclusiveModeUnit.enter(this, getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            // Runs on the main thread because `observeOn` sits above `doFinally`.
                            launchHelper.end();
                        }
                    })
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            // Successful completion simply closes the activity with no further
                            // navigation.
                            finish();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.error("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                            ConsultationLog.error("DataProcessingActivity", "enterExclusiveMode failed", throwable);
                            // The dialog message comes from `SkuDownloader.getErrorStringRes`. It
                            // falls back to the unsupported-deeplink text for errors it does not
                            // map. The activity stays open until OK is pressed.
                            new AlertDialog.Builder(DataProcessingActivity.this)
                                    .setDefaultStyle()
                                    .setMessage(SkuDownloader.getErrorStringRes(throwable, R.string.Message_Dialog_unsupported_deeplink))
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Home is launched before `finish`, so the user is not
                                            // left without a screen after a failed deep link.
                                            ActivityLauncher.launchHome((Context) DataProcessingActivity.this);
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    })
        );
    }
}
