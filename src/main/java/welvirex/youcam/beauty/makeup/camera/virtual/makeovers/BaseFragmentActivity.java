/*
 * Provides a base activity whose lifecycle callbacks forward to a Support object. Support keeps
 * the per-activity state: a paused flag with a queue of work deferred until resume, a
 * reference-counted busy dialog, a stack of deferred back-press tasks, RxJava disposables, and a
 * stream that emits the activity each time both resume and window focus have happened. On create,
 * Support registers the activity with Globals, may redirect to the splash screen, and records
 * location once per process. On each resume it drains deferred work, checks external storage and
 * consultation expiry, and subscribes to status changes that it drops again on pause. Back presses
 * pass through the busy guard, an optional ActivityCallback and the deferred stack before the
 * platform default, while SubscriptionHelper shows account-hold and payment dialogs and looks up
 * the held purchase.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.utility.ResumeTracker;
import com.cyberlink.uma.UMA;
import com.google.common.util.concurrent.Runnables;
import com.perfectcorp.billing.BillingListeners;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.RunnableQueues;
import com.pf.common.debug.DebugTimer;
import com.pf.common.utility.BackPressStack;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UserActivityMonitor;
import com.pf.common.utility.WindowUtils;
import com.pf.heartbeat.location.LocationFetcher;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.CLFlurryAgentHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FlurryEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.TorterraEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ShareActionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.StorageMonitor;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExpiredWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationUrls;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.StatusMonitor;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.AccountHoldInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.AccountHoldManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.PurchaseHandler;

import widget.dialogs.AlertDialog;
import widget.dialogs.BusyContent;
import widget.dialogs.BusyIndicatorDialog;
import widget.dialogs.OnBackPressedListener;
import widget.dialogs.PouDialog;
import widget.utility.WindowHelper;

/**
 * Every lifecycle override forwards to support. The call sits after super for create, start,
 * resume and save, and before super for pause, stop and destroy, so Support's state is set up
 * after the platform's and torn down before it.
 */
public class BaseFragmentActivity extends ActivityBase implements MakeoverScreen {

    /**
     * Activity 的生命週期支援代理。 繼承本類的 Activity 透過它遵守共同的生命週期規範。
     */
    protected final Support support = new LifecycleSupport(this);

    /**
     * Anonymous subclass of the abstract helper that routes its busy indicators through this
     * activity's Support, so they share one reference count and one dialog with the activity's own
     * showBusy calls.
     */
    protected final SubscriptionHelper subscriptionHelper = new SubscriptionHelper(this) {
        @Override
        public BusySession showDefaultBusy() {
            return support.showDefaultBusy();
        }

        @Override
        public BusySession showBusy(final long delay, final int style) {
            return support.showBusy(delay, style);
        }
    };

    @Override
    public final void onBackPressed() {
        // When busyController reports blocked for the given 400 ms argument, the press is dropped
        // and none of the handlers below runs.
        if (busyController().isBlocked(400, TimeUnit.MILLISECONDS, null)) {
            return;
        }
        handleBackPress();
    }
    /**
     * Order of handlers: the ActivityCallback gets the first chance, then the top task of
     * Support's deferred back-press stack, and only when both decline does the platform's default
     * back behaviour run.
     */
    public void handleBackPress() {
        if (activityCallback != null && activityCallback.handleBackPress()) {
            return;
        }
        if (!support.consumeBackPress()) {
            super.onBackPressed();
        }
    }

    /** A part that runs the screen's content (the video call's UI): it takes the screen's lifecycle and back presses. */
    public interface ActivityCallback {
        void onResume();

        void onPause();

        void onDestroy();

        /** @return true when the back press was handled */
        boolean handleBackPress();
    }

    /**
     * Null until setCallback is called; every use below checks for null, and setting null detaches
     * the part.
     */
    private ActivityCallback activityCallback;

    public void setCallback(ActivityCallback callback) {
        activityCallback = callback;
    }

    /** The screen's own back (its back button and back key): handleBack decides where it goes. */
    public void goBack() {
        handleBack();
    }

    /**
     * Goes to the screen's back target, else closes it; subclasses add to it and call super.
     * @return true when the back was handled
     */
    protected boolean handleBack() {
        if (!goBackToTarget()) {
            closeActivity();
        }
        // Reports handled in both cases, whether the screen went to its target or finished.
        return true;
    }

    /** Starts the intent the screen was started with as its back target, and closes the screen. */
    public boolean goBackToTarget() {
        return ActivityLauncher.launchBackTarget(this);
    }

    public void closeActivity() {
        finish();
    }

    /** A panel's network error dialog was confirmed; the screen stays as it is (no screen here reacts). */
    public void onNetworkErrorConfirmed() {
    }

    /**
     * Opens the settings from this screen.
     * @return false when the screen has no settings to open
     */
    public boolean openSettings() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity exists before Support registers it with
        // Globals and possibly finishes it to go to the splash screen.
        support.initActivity(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.logFlurryStart();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        support.logNewIntent(newIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Support runs its queued work and the resume half of its onShow tracking before the
        // callback part hears of the resume.
        support.onResumed();
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    @Override
    protected void onPause() {
        support.onPaused();
        if (activityCallback != null) {
            activityCallback.onPause();
        }
        // Unregisters the callback that checkAccountHold may have added; it is added again only
        // when checkAccountHold runs.
        subscriptionHelper.removeAccountHoldCallback();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Support writes the current image id into the bundle and marks the state as saved until
        // the next resume.
        support.onSaveState(outState);
    }

    @Override
    protected void onStop() {
        support.logFlurryStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        support.onDestroyed();
        if (activityCallback != null) {
            activityCallback.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results go to Support first, and a result it handles skips super entirely.
        if (support.onActivityResultHandled(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload lets Support colour the status bar and, when the test flag
        // is on, add a GC button to the decor view after the content is set.
        super.setContentView(layoutResID);
        support.applyStatusBarColor(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        support.applyStatusBarColorView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        support.applyStatusBarColorLayout(view, params);
    }

    /**
     * Not a pure query: when a deferred back-press task exists, this runs the top one and returns
     * true.
     */
    public final boolean isBackPressConsumed() {
        return support.consumeBackPress();
    }

    /**
     * Returns the id the stack assigns to the task; that id is what hasDeferredBackPress takes.
     */
    public final int deferBackPress(final Runnable runnable) {
        return support.deferBackPressTask(runnable);
    }

    /**
     * Delegates to the stack's remove with the id and returns what it reports.
     */
    public final boolean hasDeferredBackPress(final int id) {
        return support.hasDeferredTask(id);
    }

    /**
     * Answers with Globals' low-memory check for this activity.
     */
    public boolean isDebugHeavy() {
        return support.isLowMemory();
    }

    /**
     * @return true 在 onPause 之後、下一次 onResume 之前
     */
    @Deprecated
    public boolean isStoppedCompat() {
        return support.isStopped();
    }

    /**
     * 需要在 Activity.onResume 之後才能做的事情就用這個執行，
     * 暫停中時會排隊到下一次 onResume 才執行
     * @param runnable 要執行的事
     * @return true if runnable executed
     */
    @Override
    public final boolean runWhenActive(final Runnable runnable) {
        return support.runWhenActive(runnable);
    }

    @Override
    public io.reactivex.Observable<Activity> observeActivity() {
        return support.observeActivity();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onFocusChanged(hasFocus);
    }
    @Override
    public BusySession showDefaultBusy() {
        return support.showDefaultBusy();
    }

    @Override
    public BusySession showBusy(final long delay, final int style) {
        return support.showBusy(delay, style);
    }

    /**
     * use {@link WindowOverlay#close()}
     */
    @Deprecated
    public void hideBusyDeprecated() {
        support.hideBusyIndicator();
    }

    @Override
    public LifecycleUtils busyController() {
        return support.busyController();
    }

    @Override
    public void onUserInteraction() {
        support.onHook();
    }

    public Support getSupport() {
        return support;
    }

    public void showBusyTag(final String tag){
        // Shows the tag as a toast, posted to the UI thread so callers on other threads can use
        // it.
        support.toastOnUi(tag);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        support.onConfigurationChanged(newConfig);
    }

    /**
     * The Support this activity uses: it adds user-activity reporting, marking the activity active
     * on resume and inactive on pause and counting the resume itself as an interaction.
     */
    private static class LifecycleSupport extends Support {
        private LifecycleSupport(Activity activity) {
            super(activity);
        }

        @Override
        public void onResumed() {
            super.onResumed();
            UserActivityMonitor.setActive(activity, true);
            onHook();
        }

        @Override
        public void onPaused() {
            super.onPaused();
            UserActivityMonitor.setActive(activity, false);
        }

        @Override
        public void onHook() {
            UserActivityMonitor.onUserInteraction(activity);
        }
    }

    /**
     * Holds the per-activity lifecycle state and needs only an Activity plus the lifecycle calls
     * forwarded in the order the activity above uses. It is registered as a StorageMonitor
     * listener only while resumed.
     */
    public static class Support implements MakeoverScreen,
            StorageMonitor.StorageListener {
        protected final Activity activity;
        protected final LifecycleUtils busyController = new LifecycleUtils();
        /**
         * Kept so onDestroyed can remove the same instance from Globals' finish tasks; a fresh
         * method reference would be a different object.
         */
        @Deprecated
        private Runnable finishRunnable;
        /**
         * True between onPaused and onResumed; false before the first resume, so runWhenActive
         * runs work at once during onCreate.
         */
        private boolean paused;
        /**
         * Set once the instance state has been saved and cleared on the next resume.
         */
        private boolean savedState;
        private boolean useTransparentWindow;
        /**
         * Number of open busy requests; the dialog is dismissed when the count drops back to zero.
         */
        private int busyCount;
        /**
         * Non-null while at least one busy request is outstanding; isBusyShowing tests this, not
         * whether the dialog is visible.
         */
        private BusyIndicatorDialog busyDialog;
        /**
         * Work deferred by runWhenActive while paused, drained on the next resume.
         */
        private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
        /**
         * Every subscription registered through addDisposable; all of them are disposed at once in
         * onDestroyed.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();
        /**
         * The status-change subscription of the current resume, or null while paused.
         */
        private Disposable statusDisposable;

        /**
         * Process-wide flags shared by every Support instance: whether the expiry dialog has been
         * shown, whether the expiry web page was opened, and whether the one-time location record
         * ran.
         */
        private static boolean consultationExpired;
        private static boolean consultationExpiredShown;
        private static boolean abTestRun;
        /**
         * Posted from onResumed when focus came first, so the activity is emitted after the resume
         * callback returns; onPaused cancels it if the pause comes before it runs.
         */
        private final Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                activitySubject.onNext(activity);
            }
        };

        /**
         * Collects the two halves of an onShow, RESUME and WINDOW_FOCUS_GAIN; whichever arrives
         * second emits the activity and clears the set. For example, resume then focus emits
         * inside onFocusChanged, while focus then resume emits through resumeRunnable.
         */
        private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);

        private final PublishSubject<Activity> activitySubject = PublishSubject.create();
        /**
         * Exposed through hide() so subscribers cannot push into the subject. It completes in
         * onDestroyed, which also ends any retryShowBusy subscription.
         */
        private final io.reactivex.Observable<Activity> activityStream = activitySubject.hide();
        /**
         * Stack of deferred back-press tasks; consumeBackPress runs the top one.
         */
        private final BackPressStack backPressGuard = new BackPressStack();

        public Support(Activity activity) {
            // Guava's checkNotNull rejects a null activity with a NullPointerException, so later
            // methods use activity without checks.
            this.activity = Preconditions.checkNotNull(activity);
            Log.debug("ActivityLifecycle", "Support.<init> " + activity);

            Globals.checkState();
        }

        public boolean isLowMemory(){
            return Globals.isLowMemory(activity);
        }

        public void initActivity(Bundle savedInstanceState) {
            Globals.addActivity(activity);

            PurchaseHandler.init(false);
            DebugTimer.checkpoint("iapUtilsInitialize");

            // scheduleFinish returns the same reference it stores, so onDestroyed can later remove
            // exactly this task from Globals.
            final Runnable r = this.scheduleFinish();
            if (r != null) {
                Globals.addFinishTask(r);
            }

            FlurryEvent.trackCrossIntent(activity.getIntent());

            // Runs at most once per process: the static abTestRun flag is set right after the
            // first location request made while the geo flag is on.
            if (!isAbTestRun() && ABTestController.isGeoForegroundEnabled()) {
                recordLocation();
                markAbTestRun();
            }

            // Third argument true, as in onConfigurationChanged; checkConsultationExpiry passes
            // false.
            DateUtils2.apply(activity, QuickLaunchPreferenceHelper.QuickLaunchFlags.getLanguage(), true);

            // Last step, since it may start the splash screen and finish this activity.
            leaveSpecialMode();
        }

        private void leaveSpecialMode(){
            // In quick-launch mode only the library picker and editor screens may stay. Any other
            // screen is replaced by SplashActivity, which receives this screen's intent as
            // LEAVE_SPECIAL_MODE_BACK_INTENT together with the LEAVE_SPECIAL_MODE flag.
            if (SkuDownloader.isQuickLaunchEnabled()) {

                if (!(activity instanceof LibraryPickerActivity) &&
                        !(activity instanceof EditViewActivity)) {

                    Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class)
                            .putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", activity.getIntent())
                            .putExtra("LEAVE_SPECIAL_MODE", true);

                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }

        /**
         * The same test leaveSpecialMode uses.
         */
        public static boolean isSpecialModeActive(){
            return SkuDownloader.isQuickLaunchEnabled();
        }

        /**
         * Opens the Flurry session from onStart; logFlurryStop closes it from onStop.
         */
        public void logFlurryStart() {
            CLFlurryAgentHelper.startSession(activity);
        }

        /**
         * Only logs; the new intent is not stored.
         */
        public void logNewIntent(Intent newIntent) {
            Log.debug("ActivityLifecycle", "Support.onNewIntent " + activity);
        }

        public void onResumed() {
            savedState = false;
            StorageMonitor.getInstance().register(this);
            // Cleared before draining, so queued work that calls runWhenActive again runs at once
            // instead of being queued again.
            setPaused(false);

            // Hands the queue of work that runWhenActive deferred during the pause to
            // RunnableQueues.runAll.
            RunnableQueues.runAll(pendingRunnables);
            final String externalStorageErrorMsg = noExternalStorageMessage();
            // An empty message means storage is available; otherwise a fatal dialog appears whose
            // OK ends the process.
            if (!externalStorageErrorMsg.isEmpty()) {
                showFatalErrorDialog(externalStorageErrorMsg);
            }

            checkConsultationExpiry(activity);

            // BaseActivity screens are left out of this report.
            if (!(activity instanceof BaseActivity)){
                ResumeTracker.onOtherActivityResumed();
            }

            // complete onShow
            showStates.add(OnShowState.RESUME);
            // Resume is one half of onShow. If focus is already held, the emission is posted
            // rather than sent directly, so it comes after this method and the rest of the resume.
            if (showStates.contains(OnShowState.WINDOW_FOCUS_GAIN)) {
                showStates.clear();
                AppContext.post(resumeRunnable);
            }

            if (ConsultationModeUnit.isConsultationPending()) {
                ConsultationModeUnit.checkLocationPermission(activity);
            }

            // A subscription is added on every resume and removed again in onPaused.
            statusDisposable = StatusMonitor.statusChangeSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::showConsultationIfNeeded);
            // Registered in the composite, so the removeDisposable in onPaused disposes it, and
            // onDestroyed disposes it if no pause came first.
            addDisposable(statusDisposable);
        }

        /**
         * Receives status changes on the main thread; a false value means consultation is not
         * prepared, and the reselect prompt is shown.
         */
        private void showConsultationIfNeeded(Boolean isPrepared) throws Exception {
            if (!isPrepared) {
                StatusMonitor.showReselectPrompt(activity);
            }
        }

        /**
         * Applies only in consultation mode. It returns early when the test config disables the
         * check, when a server config exists and the launch did not come from a deep link, or when
         * no expiry time is stored (zero). Past expiry, a deep-link launch with a brand page URL
         * opens the expired web page and finishes; otherwise a non-cancelable dialog appears, and
         * it is not shown again once it has been displayed in this process.
         */
        public static void checkConsultationExpiry(Activity activity) {
            if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
                if (TestConfigHelper.getInstance().isExpiryCheckDisabled())
                    return;

                if (YMKNetworkAPI.hasServerConfig() && !ConsultationModeUnit.isFromDeepLink())
                    return;

                if (QuickLaunchPreferenceHelper.QuickLaunchFlags.getExpiryTime() == 0)
                    return;

                // Example: an expiry time of 1,000 ms with a current time of 2,000 ms counts as
                // expired; equal times do not.
                if (System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchFlags.getExpiryTime()) {
                    if (isExpiredWebShown())
                        return;
                    // Third argument false here, unlike initActivity and onConfigurationChanged.
                    DateUtils2.apply(activity, QuickLaunchPreferenceHelper.QuickLaunchFlags.getLanguage(), false);

                    if (ConsultationModeUnit.isFromDeepLink() && !TextUtils.isEmpty(ConsultationUrls.getExpiredBrandPageUrl())) {
                        // Show expired web view if trial period expires
                        markExpiredWebShown();
                        Intent intent = new Intent(activity, ExpiredWebViewActivity.class);
                        intent.putExtra("RedirectUrl", ConsultationUrls.getExpiredBrandPageUrl());
                        intent.putExtra("PULL_TO_REFRESH", false);
                        intent.putExtra("HideTopBar", true);
                        activity.startActivity(intent);
                        activity.finish();
                        return;
                    }

                    // Already show messagebox
                    if (isConsultationExpired()) {
                        return;
                    }

                    // The expiry time is formatted as year/month/day in the app's locale and put
                    // into the message with String.format.
                    String dateTime = new SimpleDateFormat("yyyy/MM/dd", DateUtils2.getLocale())
                            .format(QuickLaunchPreferenceHelper.QuickLaunchFlags.getExpiryTime());
                    // The message differs with network availability.
                    String msg = activity.getString(YMKNetworkAPI.isNetworkAvailable() ? R.string.consultation_expired :
                            R.string.consultation_expired_no_network);

                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(String.format(msg, dateTime))
                            .setPositiveButton(R.string.dialog_Ok, (di, which) ->{
                                // OK ends the app: Globals prepares for exit, the activity
                                // finishes, then the process is killed.
                                Globals.prepareForExit();
                                activity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            })
                            .create();
                    dialog.setCancelable(false);
                    // The flag is set when the dialog is actually shown, not when it is built.
                    dialog.setOnShowListener((di) -> {
                        markExpiredOnShow(di);
                    });
                    dialog.show();
                }
            }
        }

        private static void markExpiredOnShow(DialogInterface di){
            markConsultationExpired();
        }

        // Mark trial period for quick launch has passed
        static void markConsultationExpired(){
            consultationExpired = true;
        }

        // After using quick launch, check if trial period passes
        public static boolean isConsultationExpired(){
            return consultationExpired;
        }

        // Mark to show consultation expired web view
        static void markExpiredWebShown(){
            consultationExpiredShown = true;
        }

        // Check to stop showing consultation expired web view
        public static boolean isExpiredWebShown(){
            return consultationExpiredShown;
        }


        static void markAbTestRun(){
            abTestRun = true;
        }

        static boolean isAbTestRun(){
            return abTestRun;
        }

        public void onPaused() {
            StorageMonitor.getInstance().unregister(this);
            setPaused(true);
            // Cancels a posted onShow emission that has not run yet, so no activity is emitted
            // after the pause.
            AppContext.removeCallbacks(resumeRunnable);
            // Disposed through the composite; nulling it keeps a second pause from removing it
            // again.
            if (statusDisposable != null) {
                removeDisposable(statusDisposable);
                statusDisposable = null;
            }

            // Only RESUME is dropped; the focus half stays until onFocusChanged(false).
            showStates.remove(OnShowState.RESUME);
        }

        public void onSaveState(Bundle outState) {
            // The key holds StatusManager's current image id.
            outState.putLong("StatusManager:image.id", StatusManager.getInstance().getImageId());
            savedState = true;
        }

        public void logFlurryStop() {
            CLFlurryAgentHelper.endSession(activity);
        }

        public void onDestroyed() {
            Globals.removeActivity(activity);

            {
                // Removes the same finish task added in initActivity and forgets it.
                final Runnable r = this.finishRunnable;
                if (r != null) {
                    Globals.removeFinishTask(r);
                    this.finishRunnable = null;
                }
            }

            // Completes the activity stream, ending retryShowBusy subscribers and any outside
            // observers.
            this.activitySubject.onComplete();

            Log.verbose("BaseFragmentActivity", "disposables size:" + disposables.size());
            // Disposes every subscription added through addDisposable, including those from
            // retryShowBusy.
            disposables.dispose();

            // A busy dialog still open is dismissed however many handles remain. The count is
            // forced to zero, so later handle closes find no dialog and do nothing.
            if (this.isBusyShowing()) {
                this.busyCount = 0;//force reset
                try {
                    // Any throwable from dismiss is logged so the cleanup still finishes.
                    this.busyDialog.dismiss();
                } catch (Throwable e) {
                    Log.error("BaseFragmentActivity", "onDestroy", e);
                }
                this.busyDialog = null;
            }
        }

        public boolean onActivityResultHandled(final int requestCode, final int resultCode, final Intent data) {
            Log.debug("ActivityLifecycle", "Support.onActivityResult " + this);

            // The share provider's callback manager sees every result first; true stops the
            // activity from passing it to super.
            if (ShareActionProvider.CALLBACK_MANAGER.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }

            return false;
        }

        /**
         * All three overloads do the same work: the GC button check, then the status bar colour
         * from pfcommon_status_bar.
         */
        public void applyStatusBarColor(int layoutResID) {
            applyStatusBarToDecor();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarColorView(View view) {
            applyStatusBarToDecor();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarColorLayout(View view, ViewGroup.LayoutParams params) {
            applyStatusBarToDecor();
            WindowUtils.setStatusBarColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarToDecor() {
            addGcButton((ViewGroup) activity.getWindow().getDecorView());
        }

        /**
         * Only when the test config enables it, inflates the GC button against the decor
         * (attachToRoot false, so its layout params come from the decor) and appends it to the
         * decor.
         */
        private void addGcButton(final ViewGroup decor) {
            if (TestConfigHelper.getInstance().isGcButtonEnabled()) {
                final TextView btnGc = (TextView)LayoutInflater.from(activity).inflate(R.layout.unit_gc_button, decor, false);
                btnGc.setOnClickListener(Support::runGc);
                decor.addView(btnGc);
            }
        }

        /**
         * Requests a garbage collection and then finalization; the View parameter only satisfies
         * the click listener.
         */
        private static void runGc(final View v){
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }

        /**
         * Stores and returns the finish task in one expression, so the field and the task held by
         * Globals are the same object.
         */
        @Deprecated
        private Runnable scheduleFinish() {
            // 交給 Globals 保存，用來結束本 Activity
            return this.finishRunnable = this::finishIfNotFinishing;
        }

        /**
         * Skips finish when the activity is already finishing, so a finish run by Globals after
         * the screen closed does nothing.
         */
        private void finishIfNotFinishing() {
            if (activity.isFinishing()) {
                return;
            }

            activity.finish();
        }

        /**
         * Despite the name, true from onPaused to onResumed, not from onStop.
         */
        @Deprecated
        public boolean isStopped() {
            return this.paused;
        }

        private void setPaused(boolean paused) {
            this.paused = paused;
        }

        @Override
        public boolean runWhenActive(Runnable runnable) {
            // While paused, the task is queued and false is returned, and it runs on the next
            // onResumed; otherwise it runs synchronously on the caller's thread and true is
            // returned.
            if (isStopped()) {
                pendingRunnables.add(runnable);
                return false;
            }
            runnable.run();
            return true;
        }

        @Override
        public void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void removeDisposable(Disposable disposable) {
            // RxJava's CompositeDisposable.remove also disposes the removed item.
            disposables.remove(disposable);
        }

        @Override
        public io.reactivex.Observable<Activity> observeActivity() {
            return this.activityStream;
        }

        public void onFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // complete onShow
                showStates.add(OnShowState.WINDOW_FOCUS_GAIN);
                // Focus after resume completes onShow: the activity is emitted right here, without
                // posting.
                if (showStates.contains(OnShowState.RESUME)) {
                    showStates.clear();
                    this.activitySubject.onNext(activity);
                }
            } else {
                // Only the focus half is dropped. After an emission the set is already empty, so
                // regaining focus alone emits nothing until the next resume.
                showStates.remove(OnShowState.WINDOW_FOCUS_GAIN);
            }
        }

        @Override
        public void checkExternalStorage(Uri uri) {
            //防空值
            if (uri == null) return;

            final String path = uri.getPath();
            if (path == null) return;

            // A missing storage root, or a URI path equal to the root (ignoring case), counts as
            // storage being unavailable and shows the fatal dialog. Example: the root path itself
            // triggers it, while a file below the root does not.
            final File sdCard = Environment.getExternalStorageDirectory();
            if (sdCard == null || path.equalsIgnoreCase(sdCard.getAbsolutePath())) {
                Log.warn("BaseFragmentActivity", "ExternalStorage: " + path + " unavailable!");
                showFatalErrorDialog(activity.getString(R.string.common_error_no_external_storage));
            }
        }

        @Override
        public BusySession showDefaultBusy() {
            return showBusy(1500, 0);
        }

        @Override
        public BusySession showBusy(final long delay, final int style) {
            return showBusyIndicator(delay, style, 0);
        }

        /**
         * The delay and timeout go to the dialog builder; showBusy passes a timeout of 0.
         */
        public BusySession showBusyIndicator(final long delay, final int style, final long timeout) {
            this.onBusyTag("showBusyIndicator");

            // When the permission check fails, nothing is counted and the shared no-op overlay is
            // returned, so closing it has no effect on busyCount.
            if (!PermissionChecker.forActivity(this.activity).pass()) {
                return WindowOverlay.NO_OP;
            }

            // Only the first outstanding request builds and shows a dialog and blocks the busy
            // controller; later requests just raise the count. Example: two calls give busyCount 2
            // and one dialog; closing one handle leaves 1 and the dialog stays, and closing the
            // other reaches 0 and dismisses it.
            if (!this.isBusyShowing()) {
                this.busyController.block();

                this.busyDialog = new BusyIndicatorDialog.Builder(this.activity).setDelay(delay).setTimeout(timeout).build();

                try {
                    // The transparent setup applies only to dialogs built after
                    // setTransparentWindow(true).
                    if (this.useTransparentWindow) {
                        WindowHelper.setup(this.busyDialog.getWindow());
                    }

                    this.busyDialog.show();
                } catch (final WindowManager.BadTokenException e) {
                    this.retryShowBusy();
                } catch (Throwable e) {
                    Log.error("BaseFragmentActivity", "showBusyIndicator error.", e);
                }
            }

            // Counted even when showing failed, so the returned handle still owes one close.
            this.busyCount++;

            // A new handle per call; each handle lowers the count at most once.
            return new BusyIndicatorHandle();
        }

        /**
         * Subscribes for the rest of the activity's life: on every later onShow it re-shows the
         * dialog if it still exists and is hidden, and errors are ignored. It ends when
         * onDestroyed completes the stream and disposes the composite.
         */
        private void retryShowBusy() {
            this.addDisposable(this.observeActivity().subscribe(this::showBusyOnResume, io.reactivex.internal.functions.Functions.emptyConsumer()));
        }

        private void showBusyOnResume(final Activity activity) throws Exception {
            if (this.isBusyShowing() && !this.busyDialog.isShowing()) {
                this.busyDialog.show();
            }
        }

        /**
         * Each call undoes one showBusyIndicator; the dialog goes away when the last one is
         * undone.
         */
        @Deprecated
        /**
         * @deprecated use {@link WindowOverlay#close()}
         */
        public void hideBusyIndicator() {
            this.onBusyTag("hideBusyIndicator");

            // Ignored when no dialog exists, so this path never lowers the count below zero.
            if (this.isBusyShowing()) {
                this.busyCount--;
                if (this.busyCount == 0) {
                    try {
                        this.busyDialog.dismiss();
                    } catch (Throwable e) {
                        Log.error("BaseFragmentActivity", "hideBusyIndicator", e);
                    }
                    this.busyDialog = null;
                }
            }
        }

        private boolean isBusyShowing() {
            return this.busyDialog != null;
        }

        public final int deferBackPressTask(final Runnable runnable) {
            return backPressGuard.add(runnable);
        }

        public final boolean hasDeferredTask(final int id) {
            return backPressGuard.remove(id);
        }

        /**
         * Returns false without side effects when the stack is empty; otherwise runs the top task
         * and reports the press as consumed.
         */
        public final boolean consumeBackPress() {
            if (backPressGuard.isEmpty()) {
                return false;
            }
            backPressGuard.runTop();
            return true;
        }

        @Override
        public LifecycleUtils busyController() {
            return this.busyController;
        }

        /**
         * Shown on the UI thread with the error style; if building or showing the dialog throws,
         * the process is ended at once.
         */
        private void showFatalErrorDialog(final String message) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog();
                    } catch (final Throwable e) {
                        Log.error("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", e);
                        killProcess();
                    }
                }

                private void showDialog() {
                    new AlertDialog.Builder(Support.this.activity)
                            .setErrorStyle()
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onOkClicked(dialog, which))
                            .show();
                }

                private void onOkClicked(final DialogInterface dialog, final int which) {
                    killProcess();
                }

                // Shared exit path for OK and for a failed dialog: prepare Globals, finish, report
                // the message to UMA with a fatal prefix, then kill this process.
                private void killProcess() {
                    Globals.prepareForExit();
                    Support.this.activity.finish();
                    UMA.report("fatal:" + message);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        /**
         * Returns the error text when Globals reports no external storage, else an empty string,
         * which onResumed tests with isEmpty.
         */
        private String noExternalStorageMessage() {
            if (!Globals.isExternalStorageAvailable()) {
                return activity.getString(R.string.common_error_no_external_storage);
            }
            return "";
        }

        /**
         * Requests one location on the io scheduler and sends a Torterra event with the accuracy
         * and the rounded latitude and longitude; for a null location the three values are empty
         * strings and available is false. The subscription is held in the composite so onDestroyed
         * disposes it, and errors are only logged.
         */
        private void recordLocation() {
            Log.debug("BaseFragmentActivity", "recordLocationEvent");
            this.addDisposable(
                    Single.fromFuture(new LocationFetcher(activity.getApplicationContext()).request())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(new Consumer<Location>() {
                                @Override
                                public void accept(Location location) throws Exception {
                                    Log.debug("BaseFragmentActivity", "onNext(): location: " + location);

                                    final boolean available = (location != null);
                                    new TorterraEvent.TorterraEventBuilder()
                                            .setAccuracy(available ? String.valueOf(location.getAccuracy()) : "")
                                            .setColor1(available ? String.valueOf(LocationFetcher.roundCoordinate(location.getLatitude())) : "")
                                            .setColor2(available ? String.valueOf(LocationFetcher.roundCoordinate(location.getLongitude())) : "")
                                            .setAvailable(available)
                                            .send();
                                }
                            }, Support::logLocationError));
        }

        private static void logLocationError(Throwable e) throws Exception {
            Log.debug("BaseFragmentActivity", "onError(): ", e);
        }

        public void toastOnUi(final String message){
            activity.runOnUiThread(() -> showToast(message));
        }

        private static void showToast(final String message){
            ToastUtils.show(message);
        }

        /**
         * Reapplies the quick-launch language after a configuration change, as initActivity does.
         */
        public void onConfigurationChanged(Configuration newConfig) {
            DateUtils2.apply(activity, QuickLaunchPreferenceHelper.QuickLaunchFlags.getLanguage(), true);
        }

        /**
         * Read only when a new busy dialog is built; a dialog already built keeps its window
         * setup.
         */
        public void setTransparentWindow(boolean value){
            this.useTransparentWindow = value;
        }
        private enum OnShowState {RESUME, WINDOW_FOCUS_GAIN}

        /**
         * Empty hook called at the start of showing and hiding the busy indicator; it is final, so
         * subclasses cannot add to it.
         */
        public final void onBusyTag(String tag){
        }

        /**
         * Empty here; LifecycleSupport reports user interaction through it, and the activity's
         * onUserInteraction calls it.
         */
        public void onHook() {
        }

        /**
         * Handle for one busy request. After close, the methods guarded by closed do nothing,
         * while setBusyContent and setWindowCallback check only whether the shared dialog exists,
         * so they still reach it while another handle keeps it open.
         */
        private class BusyIndicatorHandle implements WindowOverlay {
            /**
             * Set after the first close so repeated closes lower busyCount only once.
             */
            boolean closed;//multiple close is allowed

            @Override
            public void close() {
                if (!this.closed) {
                    hideBusyIndicator();
                    this.closed = true;
                }
            }

            @Override
            public void attach(View view) {
                if (!this.closed) {
                    busyDialog.setCustomView(view);
                }
            }

            public void setBusyTitle(final int messageResId) {
                if (!this.closed) {
                    busyDialog.setMessage(messageResId);
                }
            }

            @Override
            public void setViews(final Iterable<View> components) {
                if (!this.closed) {
                    busyDialog.setCustomViews(components);
                }
            }

            @Override
            public void setCancelable(boolean cancelable) {
                if (!this.closed) {
                    busyDialog.setCancelable(cancelable);
                }
            }

            public void setBusyContent(final BusyContent content) {
                if (busyDialog != null) {
                    busyDialog.setContent(content);
                }
            }

            @Override
            public void setWindowCallback(Window.Callback callback) {
                if (busyDialog != null) {
                    busyDialog.setWindowCallback(callback);
                }
            }

            /**
             * The mask equals the flags, so this only turns the given bits on and never clears
             * others.
             */
            @Override
            public void setFlags(int flags) {
                if (!this.closed) {
                    busyDialog.getWindow().setFlags(flags, flags);
                }
            }

            @Override
            public void setDialog(PouDialog dialog) {
                // The busy indicator keeps its own dialog.
            }

            /**
             * Replaces the decor's touch listener: touches inside any listed view are handed to
             * the activity and consumed, and others continue to the dialog.
             */
            @Override
            public void setTouchThroughViews(final Iterable<View> views) {
                if (!this.closed) {
                    busyDialog.getWindow().getDecorView().setOnTouchListener((v, event) -> passTouch(views, event));
                }
            }

            /** A touch on one of the views goes to the screen under the overlay. */
            private boolean passTouch(final Iterable<View> views, final MotionEvent event) {
                // Example: a view at screen (100, 200) sized 50×40 contains a raw touch at (120,
                // 230); with the activity decor at screen (0, 24), the copy is dispatched at (120,
                // 206). A touch at (150, 230) is outside, because the right edge is exclusive.
                final int[] location = new int[2];
                for (View view : views) {
                    view.getLocationOnScreen(location);
                    if (event.getRawX() >= location[0] && event.getRawX() < location[0] + view.getWidth()
                            && event.getRawY() >= location[1] && event.getRawY() < location[1] + view.getHeight()) {
                        activity.getWindow().getDecorView().getLocationOnScreen(location);
                        final MotionEvent passed = MotionEvent.obtain(event);
                        passed.setLocation(event.getRawX() - location[0], event.getRawY() - location[1]);
                        activity.dispatchTouchEvent(passed);
                        // The copy from obtain is recycled after dispatch; the original event is
                        // left to the dialog's own dispatch.
                        passed.recycle();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void setBackPressListener(final OnBackPressedListener listener) {
                if (!this.closed) {
                    // Consumes the back key only on ACTION_UP and only when the listener returns
                    // true; ACTION_DOWN returns false and goes on as usual.
                    busyDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP && listener.onBackPressed());
                }
            }

            @Override
            public void setVisible(boolean visible) {
                if (!this.closed) {
                    if (visible) {
                        busyDialog.show();
                    } else {
                        // hide keeps the dialog and the count, so setVisible(true) can show it
                        // again.
                        busyDialog.hide();
                    }
                }
            }
        }
    }

    /**
     * Per-activity helper for subscription billing state; subclasses supply the busy indicators it
     * needs as a SessionProvider. The resumed flag decides which path handleBilling takes.
     */
    public abstract static class SubscriptionHelper implements SessionProvider {
        private final Activity activity;
        private boolean enabled = true;
        /**
         * Set by markResumed once the user has opened the store from the account-hold dialog;
         * nothing in this class clears it.
         */
        private boolean resumed;

        private Runnable onResult = Runnables.doNothing();
        private Runnable markResumed = new Runnable() {
            @Override
            public void run() {
                resumed = true;
            }
        };

        public SubscriptionHelper(final Activity activity) {
            this.activity = activity;
        }

        public void handleBilling(final BillingListeners.QueryListener billingCallback) {
            // Before the user has gone to the store, only the account-hold check runs; after
            // markResumed has fired, the held purchase is queried instead.
            if (this.resumed) {
                this.queryAccountHold(billingCallback);
            } else {
                this.checkAccountHold();
            }
        }
        public void checkAccountHold() {
            // Shows the dialog when the preference asks for it, passing markResumed so the next
            // handleBilling queries. Otherwise it registers the callback that onPause removes.
            if (IAPPreferences.isDisplayAccountHoldDialog()) {
                showAccountHoldDialog(activity, markResumed,false);
            } else {
                AccountHoldManager.INSTANCE.addCallback(accountHoldCallback);
            }
        }

        public void removeAccountHoldCallback(){
            AccountHoldManager.INSTANCE.removeCallback(accountHoldCallback);
        }

        private AccountHoldManager.AccountHoldCallback accountHoldCallback = new AccountHoldManager.AccountHoldCallback() {

        };

        public static void showAccountHoldDialog(Activity activity, Runnable callback, boolean showForce) {
            // Runs only for users who are not subscribed, or when forced. The display flag is
            // cleared and the request time stamped before the dialog is posted, so
            // checkAccountHold will not show it again until the preference is set to true again.
            if (!IAPPreferences.isSubscribed() || showForce) {
                IAPPreferences.setDisplayAccountHoldDialog(false);
                IAPPreferences.setAccountHoldLastRequestTime(System.currentTimeMillis());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.account_hold_dialog_title)
                                .setTitleColor(0xFFFF0000)
                                .setNegativeButton(R.string.dialog_Later, null)
                                .setPositiveButton(R.string.update_payment_details, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Opens the Play Store subscriptions page; the
                                            // callback runs only when startActivity did not throw,
                                            // and any exception is just printed.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                                            activity.startActivity(intent);
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                })
                                .setMessage(R.string.account_hold_dialog_description)
                                .show();
                    }
                });
            }
        }

        /**
         * Shown while the subscription's payment fails (the account is on hold), or when forced: the way to the
         * store's payment settings; the callback runs once they are opened.
         */
        public static void showPaymentFailedDialog(Activity activity, Runnable callback, boolean forceShow) {
            // Unlike showAccountHoldDialog, this changes no preferences and depends on the
            // account-on-hold state rather than on subscription.
            if (IAPPreferences.isAccountOnHold() || forceShow) {
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle(R.string.payment_failed_title)
                        .setTitleColor(0xFFFF0000)
                        .setNegativeButton(R.string.dialog_Later, null)
                        .setPositiveButton(R.string.update_payment_details, (dialog, which) -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                                if (callback != null) {
                                    callback.run();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        })
                        .setMessage(R.string.payment_failed_description)
                        .show());
            }
        }

        public static void showPaymentSuccessDialog(Activity activity, boolean forceShow) {
            // A single OK button; shown when subscribed or forced.
            if (IAPPreferences.isSubscribed() || forceShow) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.payment_success_title)
                                .setTitleColor(0xFFFF0000)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .setMessage(R.string.payment_success_description)
                                .show();
                    }
                });
            }
        }

        public void setOnResult(final Runnable onResult) {
            this.onResult = onResult;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void queryAccountHold(final BillingListeners.QueryListener billingCallback) {
            // Does nothing when no account-hold info is stored. Otherwise it asks billing about
            // that one purchase id, with a busy indicator from the subclass's showBusy after a 500
            // ms delay.
            final ArrayList<String> ids = new ArrayList<>();

            AccountHoldInfo accountHoldInfo = IAPPreferences.getAccountHoldInfo();
            if (accountHoldInfo != null) {
                ids.add(accountHoldInfo.getPurchaseId());
                PurchaseHandler purchaseHandler = new PurchaseHandler();
                BusySession ignore = showBusy(500, 0);
                purchaseHandler.initBilling(false, ids, new BillingListeners.QueryListener() {
                });
            }
        }

    }

}
