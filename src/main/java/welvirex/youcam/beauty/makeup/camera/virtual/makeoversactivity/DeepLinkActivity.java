/*
 * Receives deep-link intents, filters out duplicates, hands the URL to `ActionUrlHelper`, and then
 * removes itself. `onCreate` finishes immediately when there is no data URI or a special mode is
 * active. It also finishes when the static debouncer rejects the URL. Otherwise `processIntent`
 * runs through either `CallbackRunner` path. A successful launch schedules `finishRunnable` after
 * 4 seconds. `onResume` (second time) or `onStop` can run it sooner through `finishNow`. Failure
 * paths instead run `finishRunnable` from their dialogs.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.CallbackRunner;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.RateAppDialog;

/** For dealing with user is perform the deep link */
public class DeepLinkActivity extends BaseFragmentActivity {

    /**
     * de-bounce the deeplink click
     */
    private static final LinkDebouncer linkDebouncer = new LinkDebouncer();
    /**
     * False until the first `onResume`. A later resume means the user came back from the launched
     * screen, so the activity closes.
     */
    boolean resumedOnce;
    /**
     * Set only by `processIntent`. `finishNow` acts only when it is true, so after a failed launch
     * the dialogs alone close the activity.
     */
    private boolean launchedByAction;

    private final Runnable finishRunnable = new Runnable() {
        // Guards against finishing twice when the delayed post, `finishNow` and a dialog callback
        // all reach this runnable.
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                DeepLinkActivity.this.finish();
                // Zero animations keep the hidden activity's exit from showing a transition.
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent == null || intent.getData() == null || Support.isSpecialModeActive()) {
            finish();
        } else if (linkDebouncer.shouldProcess(intent.getData().toString()) ) {
            // Both callbacks end in `processIntent`, so the outcome is the same whichever path
            // `CallbackRunner` chooses.
            CallbackRunner.run(DeepLinkActivity.this, () -> handleDeepLinkSuccess(intent), () -> handleDeepLinkFallback(intent));
        } else {
            finish();
        }
    }

    private void handleDeepLinkFallback(Intent intent) {
        processIntent(intent);
    }

    private void handleDeepLinkSuccess(Intent intent) {
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        PushListener.handleIntent(intent);
        DauPromoteUnit.handleNotificationTap(intent);

        launchedByAction = startActionUrl(intent);
        if (launchedByAction) {
            // Delayed finish: if neither `onResume` nor `onStop` fires within 4000 ms, the
            // activity closes anyway.
            Globals.postDelayed(finishRunnable, 4000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumedOnce) {
            // The first resume follows creation. Only a repeat resume triggers the early finish.
            finishNow();
        }
        resumedOnce = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishNow();
    }

    private void finishNow() {
        if (launchedByAction) {
            // The pending delayed post is removed before running the runnable directly, so it will
            // not fire again later. The `finished` flag would absorb a second run anyway.
            Globals.removeCallbacks(finishRunnable);
            finishRunnable.run();
        }
    }

    private boolean startActionUrl(final Intent intent) {
        if (intent == null || intent.getData() == null) {
            return false;
        }

        try {
            // Returns true only if this call does not throw. Any `Throwable` lands in the catch,
            // and the method returns false after showing a dialog.
            ActionUrlHelper.startActivityByActionUrl(intent.getData().toString(), DeepLinkActivity.this, intent);
            return true;

        } catch (Throwable err) {
            Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", err);
            ConsultationLog.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", err);

            // An unsupported-version error offers a store-rating prompt instead of the generic
            // message. Both of its buttons close the activity.
            if (err instanceof ActionUrlHelper.IllegalVersionException) {
                RateAppDialog rateAppDialog = new RateAppDialog(DeepLinkActivity.this);
                rateAppDialog.setListener(new RateAppDialog.RateAppDialogListener() {
                    @Override
                    public void onCancel() {
                        finishRunnable.run();
                    }

                    @Override
                    public void onConfirm() {
                        if (AppRatingHelper.openStore(DeepLinkActivity.this)) {
                            // The rating flag is stored only when the store actually opened.
                            PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                        }
                        finishRunnable.run();
                    }
                });
                rateAppDialog.show();

            } else {
                ActionUrlHelper.showMessageDialog(DeepLinkActivity.this,
                        R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishRunnable.run();
                            }
                        });
            }
            return false;
        }
    }

    /**
     * Static instance, so the last URL and time are shared by every `DeepLinkActivity` instance in
     * the process.
     */
    private static final class LinkDebouncer {
        private final AtomicLong lastTimeMillis = new AtomicLong(0);
        private String lastUrl = "";
        private boolean shouldProcess(String url) {
            long t = System.currentTimeMillis();
            // Ignore the same link when it comes again within 500 ms
            if (Objects.equals(url, lastUrl) && (t - lastTimeMillis.get()) < 500) {
                return false;
            }
            lastTimeMillis.set(t);
            lastUrl = url;
            return true;
        }
    }
}
