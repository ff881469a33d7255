/*
 * Runs a live skin-analysis camera screen. It opens the Android camera on a background executor,
 * crops each NV21 preview frame to the output shape, and feeds it to the makeup controller, which
 * reports analysis scores and framing checks back through listener callbacks that are re-posted to
 * the UI thread. When a complete live report arrives while no result is shown, a three-step
 * countdown captures a photo. That capture is merged with the live report, shown in a before/after
 * compare view, and can be re-rendered per score or saved as a diary record before the diary
 * screen is launched. The host forwards lifecycle calls, and the surface callbacks, the screen
 * receiver and resume share three atomic flags that together decide when startCamera may open the
 * device. The camera, the live report and the captured result are read and written from the UI
 * thread, the camera executor, the analysis executor and the render thread.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.debug.DebugTimer;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.SensorHelper;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraController;
import com.pf.makeupcam.camera.CameraSoundPlayer;
import com.pf.makeupcam.camera.FocusAreaController;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.size.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinCarePreviewEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SkinScoreEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneDiagnosticEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSkincareLivecam;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.LiveDemoConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.SkinCareTutorialDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.SkinScoreInputDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrandCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CloudBenchmark;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneCompareView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye.TutorialHelper;

import widget.Resolution;
import widget.dialogs.AlertDialog;

/**
 * Implements SurfaceHolder.Callback so that creating and destroying the camera view's surface can
 * open and close the camera. The daily and analysis listener interfaces let diary updates and live
 * analysis results reach this controller.
 */
public final class SkinCareCtrl implements
        SurfaceHolder.Callback,
        LiveCameraView,
        AcneDaily.Listener,
        SkinCareDaily.Listener,
        SkinCare.AnalysisListener {

    private static final String TAG = "SkinCareCtrl";
    private final Activity activity;
    private final MakeoverScreen host;
    /**
     * Static, so it is shared by every instance in the process. showPerformanceHint sets it with
     * getAndSet, so only the first caller builds a dialog and later callers return at once.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean(false);
    /**
     * Static and set to false before the hint is posted, so frame-rate callbacks that arrive
     * before the dialog appears do not queue more hints.
     */
    private static boolean performanceHintAllowed = true;
    private final View rootView;
    /**
     * screenOn, resumed and surfaceReady must all be true before startCamera opens a device. The
     * screen receiver, the lifecycle methods and the surface callbacks each set or clear some of
     * them.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Starts from the CAMERA_FACING_BACK intent extra. changeCameraFacing flips it, and
     * startCamera then recomputes it from the facing of the camera id actually opened.
     */
    private boolean backFacing = false;
    private final BackListener backListener;
    /**
     * These three preferences are read once, when the object is built. Softening and sharpening
     * are pushed to the renderer in applyOnPreview, and the brightening flag only decides whether
     * each countdown tick plays a sound.
     */
    private final boolean enableSoftening = PreferenceHelper.isSofteningEnabled();
    private final boolean enableBrightening = PreferenceHelper.isBrighteningEnabled();
    private final boolean enableSharpening = PreferenceHelper.isSharpeningEnabled();
    /**
     * Read again in loadQuickLaunchSettings. It decides whether resume turns on location updates
     * and whether a capture records the current location.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    private final LifecycleUtils clickGuard;
    /**
     * Bound to the main looper, so Runnables posted from the camera and analysis executors run on
     * the UI thread. Its DebugInfoHandler callback only sees plain messages (what 1 to 6); posted
     * Runnables are run directly and never reach it.
     */
    private final Handler uiHandler;
    /**
     * While true, orientation changes, analysis reports and check results are all ignored.
     * startCamera clears it each time a device is opened.
     */
    private final AtomicBoolean orientationLocked = new AtomicBoolean(false);
    /**
     * Used for countdown and capture sounds, and handed to FocusAreaController in bindViews.
     * create therefore builds it before calling bindViews.
     */
    private CameraSoundPlayer frameHelper;
    private final LocationHelper locationHelper;
    private final GPUImageCameraView cameraView;
    /**
     * Five slots, indexed by SkinCareDaily.Score ordinals and filled from
     * SkinCareDaily.SCORE_VIEW_IDS in bindViews.
     */
    private final ScoreBar[] scoreBars = new ScoreBar[5];
    /**
     * Holds the last quarter-turn (0 to 3) computed by the orientation listener. It starts at -1
     * until create runs, so the first real reading always counts as a change.
     */
    private int lastRotation = -1;
    /**
     * True while the device is held at rotation 1 or 3. While it is set, live reports are replaced
     * by null and check results only reset the panels.
     */
    private final AtomicBoolean landscapeWarned = new AtomicBoolean(false);
    /**
     * A private copy of the latest live report, kept so later updates from the engine cannot
     * change it. mergeReport combines it with the captured report.
     */
    private SkinCare.SkinAnalysisReport analysisReport;
    /**
     * Cached result of updateSkinDiaryVisibility2, so backToPreview can restore the diary button
     * without querying again.
     */
    private boolean hasSkinRecords;
    /**
     * The result currently shown in the compare view. processCapture sets it and processBitmap
     * replaces it; destroy recycles its original bitmap.
     */
    private LiveMakeupCtrl.CaptureResult captureResult;
    /**
     * The score the diary screen should open on. onScoreSelected sets it, and backToPreview resets
     * it to ALL.
     */
    private SkinCareDaily.Score scoreFilter = SkinCareDaily.Score.ALL;
    private final PreviewController previewController;
    /**
     * Measures how long the live preview has been shown, and that time is sent with the capture
     * analytics event. It is paused in pause and restarted from zero by resetElapsedTimer.
     */
    private ElapsedTimer elapsedTimer;
    /**
     * Set when resume finds a result already on screen, so the camera was not reopened.
     * backToPreview then rebuilds the surface instead of calling reopenCamera.
     */
    private boolean paused2;
    /**
     * Counts the captures shown in this session; it is sent with the result-screen analytics
     * events.
     */
    private int captureCount = 0;
    private final CameraController liveMakeupController;
    /**
     * A one-shot account callback: it removes itself on success and on failure. On success it
     * saves the current record and asks the diary to return to the camera.
     */
    private final AccountManager.AccountCallback accountListener = new AccountManager.AccountCallback() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because saveSkinRecord shows a busy indicator and
                        // later starts activities.
                        saveSkinRecord(true);
                    }
                });
            }
            AccountManager.removeCallback(this);
            Log.debug(TAG, "SkinCareCtrl onSuccess");
        }

        @Override
        public void onFail(int errorCode) {
            AccountManager.removeCallback(this);
            Log.error(TAG, "SkinCareCtrl onFail");
        }
    };
    /**
     * Turning the screen on also marks the surface as ready, since the surface usually survives a
     * screen-off. Camera-button broadcasts are registered as well, but they only reach the log
     * line.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            }
            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    /**
     * brandCenterCount is static, so each instance builds a distinct key; the first gets
     * "SkinCareBrandCenter1". The key is registered in create and passed to every screen this one
     * launches.
     */
    private SkinCareBrandCenter brandCenter;
    private String brandCenterKey;
    private static int brandCenterCount;
    /**
     * Filled by setupPreviewSize. startCamera reads its preview size for the frame callback, so it
     * must be set before that callback is installed.
     */
    private LiveMakeupBenchmark.Result benchmarkResult;
    /**
     * When debug info is on, FPS values are sampled every 500 ms and sent as message 1 to the
     * debug handler. Apart from that, a frame rate below 10 on a low-resolution preview triggers
     * the performance hint once per process.
     */
    private final GPUImageRenderer.FrameRateListener frameRateListener = new GPUImageRenderer.FrameRateListener() {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugInfoEnabled()
                || LiveDemoConfigHelper.getInstance().isFpsMonitorEnabled();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final Disposable fpsSubscription = fpsSubject
                .sample(500L, TimeUnit.MILLISECONDS)
                .subscribe(fps -> sendFps(fps), MainScheduler.ERROR_CONSUMER);

        @Override
        public void onFrameRate(float fps) {
            if (debugEnabled) {
                fpsSubject.onNext(fps);
            }
            if (fps < 10.0F && lowResolutionPreview && !hintShowing.get() && performanceHintAllowed) {
                performanceHintAllowed = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPerformanceHint(true);
                    }
                });
            }
        }
    };
    /**
     * The render thread emits into this subject for each preview frame after the first.
     * observeFirstFrame takes one emission as the signal that rendering has started.
     */
    private final PublishSubject<Object> previewFrameSubject = PublishSubject.create();
    /**
     * True when the preview chosen is exactly 640x480 or when the estimated FPS is negative. It is
     * one of the conditions for the low-FPS hint.
     */
    private boolean lowResolutionPreview;
    /**
     * Starts disposed, so pause can call dispose before any subscription exists.
     */
    private Disposable captureSubscription = Disposables.disposed();
    /**
     * Run once at the end of a successful startCamera and then reset to a no-op, so each queued
     * task runs at most once.
     */
    private Runnable pendingCameraTask2 = Runnables.doNothing();
    private Display display;
    private int cameraId;
    private View faceCenterRegion;
    private TextView countdownText;
    private TextView takePhotoText;
    private View cameraFacingButton;
    private TextView centerWarningText;
    private View cameraDailyButton;
    private View cameraBackButton;
    private View skinDetectRegion;
    private View skinScoreRegion;
    private View scorePanel;
    private TextView skinAgeText;
    private TextView totalScoreText;
    private AcneCompareView compareView;
    private View compareButton;
    private Camera camera;
    private FilterGroup liveFilter;
    /**
     * Reported through isCameraReady. The countdown keeps ticking only while it stays true.
     */
    private boolean countdownActive;
    private TextView skinHealthText;
    private View skinHealthView;
    private View skinDiaryButton;
    private View acneButton;
    private TextView detectAcneText;
    private TextView skinDiaryText;
    private TextView bottomBarText;
    private OrientationEventListener orientationListener;
    private FocusAreaView focusAreaView;
    private FocusAreaController focusAreaController;
    private SensorHelper sensorHelper;
    private FacePanelHolder lightingPanel;
    private FacePanelHolder facePanel;
    private FacePanelHolder faceInCirclePanel;
    private View cameraHelpButton;
    /**
     * Set by checkAspectRatio when the preview is close to 16:9, and returned by isLiveMode.
     */
    private boolean widePreview;
    private boolean compareMode;
    /**
     * Set by pause and cleared by resume. While set, a complete report does not start the
     * auto-capture countdown.
     */
    private boolean paused;
    private ShotAndCountdownTimer shotTimer;
    /**
     * Attached to the score bars and the skin-health view only while scores are visible;
     * setResultVisible removes it again.
     */
    private final View.OnClickListener lockedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onScoreSelected(view, true);
        }
    };
    private final View.OnClickListener compareToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (compareMode) {
                hideCompareMode();
            } else {
                showCompare();
            }
        }
    };
    /**
     * Volatile because it is written on the render thread in onOutputSizeChanged and read on the
     * analysis executor in analyzeSkin. A capture is cancelled until the output size is positive.
     */
    private volatile boolean outputReady;
    /**
     * Posted one second after the first preview frame, so analysis reports only start once the
     * preview is running. pause removes it and clears the listener, so no reports arrive after
     * pausing.
     */
    private final Runnable pendingStartTask = new Runnable() {
        @Override
        public void run() {
            liveMakeupController.getMakeupCtrl().setAnalysisListener(SkinCareCtrl.this);
        }
    };

    /**
     * Wraps CameraController so every applyEffect result gets an EffectCallback, and builds effect
     * tasks that apply themselves synchronously on whatever thread calls them. Then it puts the
     * makeup controller into skin-care mode with the SKIN_TONER effect and sets face-reshaper and
     * eye-enlarger intensity to zero.
     */
    SkinCareCtrl(
            Activity activity,
            MakeoverScreen host,
            View rootView,
            GPUImageCameraView cameraView,
            BackListener backListener) {

        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.backListener = backListener;
        this.clickGuard = new LifecycleUtils();
        // The main looper is named explicitly because the constructor's thread is not relied on.
        // Work posted from background executors must land on the UI thread.
        this.uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        this.locationHelper = new LocationHelper(activity, null);

        previewController = new PreviewController(this);
        liveMakeupController = new CameraController(cameraView, Globals.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {

            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect(Class<?> callerClass,
                    ApplyEffectCtrl.EffectTask state) {
                return AsyncHelper.addCallback(super.applyEffect(callerClass, state), new EffectCallback(callerClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectTask> createApplyCallable(final ApplyEffectCtrl.EffectTask state) {
                // The callable runs state.apply() on the thread that calls it and returns the same
                // task, so no copy is made.
                return new Callable<ApplyEffectCtrl.EffectTask>() {
                    @Override
                    public ApplyEffectCtrl.EffectTask call() throws Exception {
                        state.apply();
                        return state;
                    }
                };
            }
        };

        backFacing = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);

        // Changes the view's GPU image to FIT_XY after the controller was built with
        // CENTER_INSIDE, so this later setting is the one left on the view.
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);

        liveMakeupController.getMakeupCtrl().setDebugEnabled(TestConfigHelper.getInstance().isDebugInfoEnabled());
        liveMakeupController.getMakeupCtrl().setSharpenEnabled(TestConfigHelper.getInstance().isSharpenEnabled());

        final TestConfigHelper.TestParameters cfg = TestConfigHelper.getInstance().getTestParameters();
        // When there is no test configuration, null is passed instead of a parameter value.
        liveMakeupController.getMakeupCtrl().setTestParameters(cfg != null ? cfg.getValue() : null);
        liveMakeupController.getMakeupCtrl().setSkinCareMode(true);
        liveMakeupController.setEffectParams(
                liveMakeupController.getEffectParams().withMode(BeautyMode.SKIN_TONER).build());
        // Sets both reshaping intensities to zero and applies them, so the live look shows no
        // geometry changes on skin-analysis frames.
        LiveLookManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        LiveLookManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        LiveLookManager.getInstance().apply();
    }

    /**
     * An unchecked cast: the caller's target type must match the real view class, or a
     * ClassCastException is thrown at the assignment.
     */
    @SuppressWarnings("unchecked")
    private <V extends View> V findView(int viewId) {
        return (V) rootView.findViewById(viewId);
    }

    /**
     * When a captured result is showing, back returns to the live preview and resets the preview
     * timer. Otherwise it logs the exit and hands control to the host's BackListener; a null
     * listener makes this a no-op.
     */
    private void handleBack() {
        if (isPreviewShowing()) {
            backToPreview();
            resetElapsedTimer();
            SkinCarePreviewEvent.setSource("back").page("cam_preview").send();
            YMKSkincareLivecam.create("show").send();
        } else {
            YMKSkincareLivecam.create("back").send();
            YMKSkincareLivecam.setActive(false);
            final BackListener listener = backListener;
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    /**
     * The order matters here. display must be read before lastRotation, frameHelper must exist
     * before bindViews builds FocusAreaController, and bindViews must run before setupListeners
     * attaches listeners to its views. The screen receiver registered here is unregistered in
     * destroy.
     */
    @SuppressLint("CheckResult")
    public void create() {
        Log.debug(TAG, "Create");

        display = activity.getWindowManager().getDefaultDisplay();
        lastRotation = display.getRotation() / 90;
        frameHelper = new CameraSoundPlayer(activity);
        bindViews();
        setupListeners();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        // Subscribes with an empty consumer only so the brand center starts emitting; errors go to
        // the shared error consumer instead of being thrown.
        brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER);
        brandCenterCount++;
        brandCenterKey = "SkinCareBrandCenter" + brandCenterCount;
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        loadQuickLaunchSettings();
        DeviceFeatures.init(activity);
        Log.debug(TAG, "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setSelectedSkus(Collections.emptyList());

        // focusAreaController was created in bindViews, which create has already run.
        liveMakeupController.getMakeupCtrl().setFocusAreaController(focusAreaController);
        // Both daily stores get this object as a listener and are refreshed for the one-week
        // period. Their update callbacks re-query the diary buttons, and destroy removes both
        // listeners.
        SkinCareDaily.addListener(this);
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.addListener(this);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, false);

        // On first entry, when the intro test is on and the activity gate passes, analysis stays
        // off until the tutorial dialog is dismissed. Dismissal clears the preference, so the
        // dialog is not shown again.
        boolean showMaskHint = ABTestController.isSkinCareIntroEnabled()
                && PreferenceHelper.getBoolean("FIRST_ENTER_SKIN_CARE", true)
                && PermissionChecker.forActivity(activity).pass();
        if (showMaskHint) {
            liveMakeupController.getMakeupCtrl().setAnalysisEnabled(false);
            final SkinCareTutorialDialog tutorialDialog = new SkinCareTutorialDialog(activity);
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PreferenceHelper.putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    liveMakeupController.getMakeupCtrl().setAnalysisEnabled(true);
                }
            });
            tutorialDialog.show();
        }
    }

    /**
     * Starts the focus overlay; stop() is its counterpart.
     */
    public void start() {
        Log.debug(TAG, "Start");
        focusAreaView.start();
    }

    /**
     * Takes one of two paths. With no result showing, it resets the preview UI and either opens
     * the camera at once or forces the surface to be recreated. With a result showing, it leaves
     * the camera closed, sets paused2 and re-applies the captured report.
     */
    public void resume() {
        Log.debug(TAG, "Resume");

        paused = false;
        LiveMakeupCtrl.setCaptureLocked(false);
        resumed.set(true);
        if (!isPreviewShowing()) {
            resetPreviewUi();
            centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With a single camera there is nothing to switch to, so the facing button is hidden
            // but keeps its layout space.
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // If the surface survived the pause, the camera can open now. Otherwise hiding and
            // showing the view makes the surface be rebuilt, and surfaceCreated then opens the
            // camera because screenOn and resumed are already true.
            if (surfaceReady.get()) {
                previewController.open();
            } else {
                // Re-show the camera view so that its surface gets recreated.
                setPreviewVisible(false);
                cameraView.setVisibility(View.INVISIBLE);
                cameraView.setVisibility(View.VISIBLE);
            }
            centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();
            YMKSkincareLivecam.startSession();
            YMKSkincareLivecam.create("show").send();
            // The first resume creates the timer; later resumes continue it from where pause
            // stopped it.
            if (elapsedTimer == null) {
                elapsedTimer = new ElapsedTimer();
            } else {
                elapsedTimer.start();
            }
        } else {
            paused2 = true;
            // allScores is false here. Because a result is showing, updateReport will not start a
            // new countdown.
            updateReport(captureResult.report, false);
            SkinCarePreviewEvent.setSource("show")
                    .acneButtonShown(acneButton.getVisibility() == View.VISIBLE)
                    .page("cam_preview").send();
        }
        // The sensor helper gets the warning text view so it can write its own messages there.
        sensorHelper.start(centerWarningText);
        liveMakeupController.getMakeupCtrl().resume();
        // Location is only tracked when quick launch is on; pause always turns it off.
        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }
    }

    /**
     * The analysis listener and the pending start task are detached before the camera closes, so
     * no report is posted after pause. All three readiness flags are cleared, so a late
     * surfaceCreated cannot reopen the camera, and any running countdown is cancelled.
     */
    public void pause() {
        Log.debug(TAG, "Pause");
        locationHelper.setEnabled(false);
        orientationListener.disable();
        sensorHelper.stop();
        uiHandler.removeCallbacks(pendingStartTask);
        liveMakeupController.getMakeupCtrl().setAnalysisListener((SkinCare.AnalysisListener) null);
        // close only queues stopCamera on the camera executor, so the device may still be open
        // when this method returns.
        previewController.close();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewVisible(false);
        liveMakeupController.getMakeupCtrl().stop();
        liveMakeupController.getMakeupCtrl().pause();
        // Drops the first-frame subscription, so a frame arriving after pause cannot make the
        // preview visible or start analysis.
        captureSubscription.dispose();
        if (elapsedTimer != null) {
            elapsedTimer.pause();
        }
        paused = true;
        if (shotTimer != null) {
            shotTimer.cancel();
            shotTimer = null;
        }
    }

    public void stop() {
        Log.debug(TAG, "Stop");
        focusAreaView.stop();
    }

    /**
     * Releases what create set up and the last capture: the account callback, the screen receiver,
     * the sound player, the original bitmap, the compare view, the makeup controller and both
     * daily listeners.
     */
    public void destroy() {
        Log.debug(TAG, "Destroy");
        AccountManager.removeCallback(accountListener);
        activity.unregisterReceiver(screenReceiver);
        frameHelper.release();

        // The field is read once into a local for the null checks that follow.
        final LiveMakeupCtrl.CaptureResult captureResult = this.captureResult;
        if (captureResult != null && captureResult.originalImage != null) {
            Log.debug("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            this.captureResult.originalImage.recycle();
        }
        hideResult();
        liveMakeupController.getMakeupCtrl().release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
    }

    /**
     * Camera, enter and any key CameraCtrl treats as a shutter key all count as capture keys.
     */
    public boolean isCaptureKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_CAMERA)
                || (keyCode == KeyEvent.KEYCODE_ENTER)
                || CameraCtrl.isShutterKey(keyCode);
    }

    /**
     * Because && binds tighter than ||, the capture-lock check applies only to KEYCODE_BACK.
     * Volume up, volume down and camera always return true.
     */
    public boolean isAdjustKey(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_CAMERA)
                || (keyCode == KeyEvent.KEYCODE_BACK)
                && LiveMakeupCtrl.isCaptureLocked();
    }

    /**
     * Always returns true, so the activity never runs its default back handling; handleBack
     * decides what happens.
     */
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    /**
     * Opens the camera only when the screen is on and the host is resumed. Otherwise surfaceReady
     * stays false and resume forces the surface to be recreated later.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "surfaceCreated");

        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            previewController.open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.debug(TAG, "surfaceChanged");
    }

    /**
     * Clears surfaceReady first, so any startCamera already queued on the executor finds the
     * condition false and does nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.debug(TAG, "surfaceDestroyed");

        surfaceReady.set(false);
        previewController.close();
        setPreviewVisible(false);
    }

    /**
     * Uses alpha rather than visibility, so hiding the preview keeps the SurfaceView's surface
     * alive. Only the explicit visibility toggles elsewhere force it to be rebuilt.
     */
    private void setPreviewVisible(boolean visible) {
        cameraView.setAlpha(visible ? 1.0f : 0.0f);
    }

    private void bindViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraDailyButton = findView(R.id.cameraDailyButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        skinDetectRegion = findView(R.id.skinDetectRegion);
        skinScoreRegion = findView(R.id.skinScoreRegion);
        scorePanel = findView(R.id.scorePanel);
        // The focus controller shares the sound player, which create builds before calling this
        // method.
        focusAreaController = new FocusAreaController(frameHelper, focusAreaView);
        compareView = findView(R.id.detail_image);
        skinAgeText = findView(R.id.skinAge);
        centerWarningText = findView(R.id.faceCenterWaringText);
        faceCenterRegion = findView(R.id.faceCenterRegion);
        countdownText = findView(R.id.countdownTextView);
        takePhotoText = findView(R.id.takePhotoText);
        compareButton = findView(R.id.compareButton);
        totalScoreText = findView(R.id.totalScore);
        skinHealthText = findView(R.id.skinHealthText);
        skinHealthView = findView(R.id.skinHealth);
        skinDiaryButton = findView(R.id.skinDiaryBtn);
        // Records the analytics event on every click, but opens the diary only when a captured
        // result is showing.
        skinDiaryButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SkinCarePreviewEvent.setSource("skin_diary")
                        .captureCount(captureCount).page("cam_preview").send();
                if (isPreviewShowing()) {
                    openSkinDiary();
                }
            }
        }));
        // Hands over to the acne camera with the brand-center key, the back-to-makeup flag and
        // this activity as the back target. It then finishes this activity, so pause and destroy
        // follow.
        acneButton = findView(R.id.dectecAcneBtn);
        acneButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinCarePreviewEvent.setSource("acne_cam")
                        .captureCount(captureCount).page("cam_preview").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);
                Intent intent = new Intent(activity, AcneCamActivity.class);
                // Falls back to false when the activity has no intent.
                intent.putExtra("SKINCAM_BACK_TO_MAKEUPCAM",
                        activity.getIntent() != null ? activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false) : false);
                intent.putExtra("BRAND_CENTER_KEY", brandCenterKey);
                intent.putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }));

        // SCORE_VIEW_IDS must have at least five entries, or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < scoreBars.length; i++) {
            scoreBars[i] = new ScoreBar(findView(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }

        // A panel holder whose views are missing ignores setState, so layouts without these panels
        // are tolerated.
        lightingPanel = new FacePanelHolder(R.id.detectLightingPanel, R.id.detectLighting);
        facePanel = new FacePanelHolder(R.id.detectFacePanel, R.id.detectFace);
        faceInCirclePanel = new FacePanelHolder(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        if (TestConfigHelper.getInstance().isDebugInfoEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        // Both calls start background queries; their callbacks update the daily and diary buttons
        // later on the UI thread.
        updateSkinDiaryVisibility2();
        updateAcneDiaryState();
        setupTutorialButton();
        detectAcneText = findView(R.id.detectAcneText);
        skinDiaryText = findView(R.id.skinDiaryText);
        bottomBarText = findView(R.id.bottomBarTextSample);
        // The hidden sample view gets the longer of the two labels, so it measures the text size
        // both buttons will then use.
        setAnalyzeLabel(bottomBarText);
        // The listener stays attached, and fires on every layout, until the acne button is
        // visible. Then it copies the sample's measured pixel size to both labels and removes
        // itself.
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Determine bottombar text size using acneButton visibility
                // after layout is fully updated once
                if (acneButton.getVisibility() == View.VISIBLE) {
                    bottomBarText.removeOnLayoutChangeListener(this);
                    float textSize = bottomBarText.getTextSize();
                    detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });
    }

    /**
     * Sets the longer of the two bottom bar labels, so that the bottom preview bar
     * decides its text size from the same string in both cases.
     *
     * @param bottomBarText the sample TextView of the bottom bar
     */
    public static void setAnalyzeLabel(TextView bottomBarText) {
        final String detectString = AppContext.getContext().getString(R.string.detect_acne);
        final String analyzeString = AppContext.getContext().getString(R.string.analyze_skin);
        // When both labels have the same length, the acne label is used.
        bottomBarText.setText(detectString.length() < analyzeString.length() ? analyzeString : detectString);
    }

    /**
     * Runs in the background. For a signed-in user it loads the one-week records, filters them to
     * the three-month period before now, and shows the daily button if any remain. With no user,
     * the button is hidden.
     */
    private void updateSkinDiaryVisibility2() {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) throws TaskError {
                UserInfo userInfo = AccountManager.getUserInfo();
                if (userInfo != null) {
                    TreeMap<Date, SkinCareDaily.SkinRecord> weekSkinScore = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> monthSkinScore = SkinCareDaily.filterByPeriod(new Date(), weekSkinScore, SkinCareDaily.Period.TITLE_3M, false);
                    return monthSkinScore != null && !monthSkinScore.isEmpty();
                }
                return false;
            }
        }.execute(null).then(new PromisedTask.TaskCallback<Boolean>() {
            @Override
            protected void onDone(Boolean hasSkinRecords) {
                SkinCareCtrl.this.hasSkinRecords = hasSkinRecords;
                // INVISIBLE rather than GONE, so the button's space in the layout is kept.
                cameraDailyButton.setVisibility(hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Does nothing when acne tracking is disabled. With recent acne records it switches the diary
     * and acne buttons to their second colour scheme and hides the red dot; with none it leaves
     * the styling as it is.
     */
    private void updateAcneDiaryState() {
        if (!AcneDaily.isEnabled()) {
            return;
        }
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) throws TaskError {
                UserInfo userInfo = AccountManager.getUserInfo();
                if (userInfo != null) {
                    TreeMap<Date, AcneDaily.AcneRecord> weekSkinScore = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, AcneDaily.AcneRecord> monthSkinScore = AcneDaily.filterByPeriod(new Date(), weekSkinScore, SkinCareDaily.Period.TITLE_3M, false);
                    return monthSkinScore != null && !monthSkinScore.isEmpty();
                }
                return false;
            }
        }.execute(null).then(new PromisedTask.TaskCallback<Boolean>() {
            @Override
            protected void onDone(Boolean hasAcneRecords) {
                if (hasAcneRecords) {
                    skinDiaryButton.setBackgroundColor(Color.WHITE);
                    ((ImageView) skinDiaryButton.findViewById(R.id.skinDiaryImg)).setImageResource(R.drawable.ico_skincare_calendar_green);
                    ((TextView) skinDiaryButton.findViewById(R.id.skinDiaryText)).setTextColor(ResourceUtils.getColor(R.color.skin_care_main_style_color));

                    acneButton.setBackgroundColor(ResourceUtils.getColor(R.color.skin_care_acne_main_color));
                    ((ImageView) acneButton.findViewById(R.id.detectAcneImg)).setImageResource(R.drawable.ico_skincare_camera_wht_l);
                    ((TextView) acneButton.findViewById(R.id.detectAcneText)).setTextColor(Color.WHITE);
                    acneButton.findViewById(R.id.redDot).setVisibility(View.GONE);
                }
            }
        });
    }

    private void setupListeners() {
        // Analytics are marked active and a session starts before any listener can send an event.
        YMKSkincareLivecam.setActive(true);
        YMKSkincareLivecam.startSession();
        cameraView.setKeepScreenOn(true);
        // Registers this object for surface callbacks; surfaceCreated and surfaceDestroyed are
        // what open and close the camera.
        cameraView.getHolder().addCallback(this);
        cameraFacingButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored unless the live controller reports ready. The controls stay disabled
                // until finishCameraSetup re-enables them on the new camera.
                if (LiveMakeupCtrl.checkReady(false, true)) {
                    setControlsVisible(false);
                    previewController.switchFacing();
                    YMKSkincareLivecam.create("change_camera").send();
                }
            }
        }));
        // With a result showing, the result is saved first and then the diary opens. From the live
        // preview, the diary opens at once with the current score filter, and this activity
        // finishes.
        cameraDailyButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkinCarePreviewEvent.setSource("see_diary")
                        .captureCount(captureCount).page("cam_preview").send();
                if (isPreviewShowing()) {
                    openSkinDiary();
                } else {
                    ActivityLauncher.openSkinCare(activity, SkinCareActivity.class, false, scoreFilter, backFacing, brandCenterKey, false);
                    activity.finish();
                    YMKSkincareLivecam.create("skin_diary").send();
                    YMKSkincareLivecam.setActive(false);
                }
            }
        }));
        cameraBackButton.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LiveMakeupCtrl.checkReady(false, true)) {
                    handleBack();
                }
            }
        }));

        // Ignores readings with no camera open, unknown orientation, or while orientation is
        // locked.
        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (camera == null || orientation == OrientationEventListener.ORIENTATION_UNKNOWN || orientationLocked.get()) {
                    return;
                }

                // Round to multiple of 90 degrees: 0, 90, 180, 270
                // +45 to +134 -> 1
                // +135 to +224 -> 2
                // +225 to +314 -> 3
                // +315 to +404/+44 -> 0
                int rotation = ((orientation + 45) % 360) / 90;
                // Only a change of quarter-turn is handled. For example, readings of 10 and 40
                // both give 0 and do nothing after the first.
                if (rotation == lastRotation) {
                    return;
                }
                lastRotation = rotation;
                // The warning state changes only when the device moves between portrait (0 or 2)
                // and landscape (1 or 3). Entering landscape clears the panels and shows the
                // landscape warning; on the way back the next check result rewrites the text.
                boolean showCameraWarning = lastRotation == 1 || lastRotation == 3;
                if (showCameraWarning != landscapeWarned.get()) {
                    landscapeWarned.set(showCameraWarning);
                    if (showCameraWarning) {
                        resetDetectPanels2();
                        centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_landscape_warning));
                    }
                }
            }
        };

        // Built here and started in resume with the warning view; pause stops it.
        sensorHelper = new SensorHelper(activity);
    }

    /**
     * Null views are skipped. A null listener clears the click handler instead of wrapping null.
     */
    private void setClickListenerAll(final View.OnClickListener clickListener, View... views) {
        for (View view : views) {
            if (view != null) {
                if (clickListener != null) {
                    view.setOnClickListener(clickGuard.wrap(clickListener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Both screen actions are needed: screen-off clears screenOn and screen-on sets screenOn and
     * surfaceReady.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, intentFilter);
    }

    private void loadQuickLaunchSettings() {
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        applyCloudBenchmark();
    }

    /**
     * Runs only while no benchmark is stored and camera permission is held. If a cloud result
     * exists, it builds a size from the model's resolution and estimates settings for the front
     * (first argument 1) and back (0) cameras, matching Camera.CameraInfo facing values. It then
     * saves everything and marks the benchmark done.
     */
    private void applyCloudBenchmark() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()
                && PermissionRequest.hasPermission(activity, "android.permission.CAMERA")) {
            final CloudBenchmark.BenchmarkResult res = CloudBenchmark.getResult();
            if (res != null) {
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setCloudBenchmark(res.source);
                final CloudBenchmark.DeviceModel model = res.model;
                Resolution size = new Resolution(model.res_width, model.res_height);
                // The pixel count is width times height, for example 1280x720 gives 921600.
                float pixels = size.getWidth() * size.getHeight();
                final LiveMakeupBenchmark.Result frontEstimate = DeviceFeatures.estimateBenchmark(1, model.fps, pixels);
                final LiveMakeupBenchmark.Result backEstimate = DeviceFeatures.estimateBenchmark(0, model.fps, pixels);
                saveBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setSize(size)
                        .setCpuFps(model.cpu_fps)
                        .setGpuFps(model.fps)
                        .setFrontCameraSetting(DeviceFeatures.getScore(frontEstimate))
                        .setBackCameraSetting(DeviceFeatures.getScore(backEstimate))
                        .build());
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkSize(size);
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkDone();
            }
            // This branch returns whether or not a cloud result existed. The low-spec flag is set
            // only inside saveBenchmark, and only when that method runs.
            return;
        }
        CameraFeatureFlags.initLowSpecFlag();
    }

    /**
     * Fails at once if no camera is open or the live controller is not ready. Otherwise it
     * disables the camera controls before the capture starts.
     */
    private ListenableFuture<Void> analyzeWithCamera(final SkinCare.SkinAnalysisParameters parameters, final String source) {
        if (camera == null || !LiveMakeupCtrl.checkReady(false, true)) {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
        }
        setControlsVisible(false);
        return runAnalysis(parameters, source);
    }

    /**
     * Despite its name, this method changes the enabled state, not visibility. Pressed state is
     * cleared when disabling, so no button stays highlighted.
     */
    private void setControlsVisible(boolean visible) {
        ViewGroupUtils group = ViewGroupUtils.of(cameraBackButton, cameraFacingButton);
        if (!visible) {
            group.setPressed(false);
        }
        group.setEnabled(visible);
    }

    /**
     * Hides with INVISIBLE, so the buttons keep their layout space.
     */
    private void setNavigationVisible(boolean visible) {
        if (visible) {
            cameraBackButton.setVisibility(View.VISIBLE);
            cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            cameraBackButton.setVisibility(View.INVISIBLE);
            cameraFacingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the preview and disables the controls on the UI thread. It stops and restarts the
     * camera on the calling thread, so the new camera is open when startCamera returns.
     */
    private void reopenCamera() {
        Log.debug(TAG, "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
                setControlsVisible(false);
            }
        });
        stopCamera();
        if (liveMakeupController.getMakeupCtrl() != null) {
            liveMakeupController.getMakeupCtrl().stop();
        }
        startCamera();
    }

    /**
     * Called on the camera executor through switchFacing. The camera is stopped here, and the
     * facing flip and reopening run on the global executor, which queues startCamera back on the
     * camera executor.
     */
    private void changeCameraFacing() {
        Log.debug(TAG, "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
            }
        });
        stopCamera();
        if (liveMakeupController.getMakeupCtrl() != null) {
            liveMakeupController.getMakeupCtrl().stop();
        }
        Globals.execute(new Runnable() {
            @Override
            public void run() {
                backFacing = !backFacing;
                SkinCareCtrl.this.previewController.open();
            }
        });
    }

    /**
     * Synchronized, and guarded by the static flag, so at most one dialog is built per process.
     * Ticking the box stores a preference that disables the hint for good.
     */
    private synchronized void showPerformanceHint(boolean force) {
        boolean disabled = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraFeatureFlags.isLowSpec() || force) && !disabled) {
            if (hintShowing.getAndSet(true)) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .withCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveCheckedButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button, boolean checked) {
                            if (checked) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Checks every permission CameraCtrl requires, not only the camera.
     */
    boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(activity, CameraCtrl.getRequiredPermissions());
    }

    /**
     * Saves the size, CPU and GPU FPS and both camera levels, then recomputes the low-spec flag
     * from what was just saved.
     */
    private static void saveBenchmark(GpuBenchmarkActivity.BenchmarkResult benchmarkData) {
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmark(benchmarkData.size, benchmarkData.cpuFps, benchmarkData.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setFrontLevel(benchmarkData.frontCameraSetting);
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setBackLevel(benchmarkData.backCameraSetting);
        CameraFeatureFlags.initLowSpecFlag();
    }

    /**
     * Sends message 1 to the debug handler, which shows it only when debug info is on. stopCamera
     * sends -1, which appears as "-1.0".
     */
    private void sendFps(float fps) {
        uiHandler.obtainMessage(1, fps).sendToTarget();
    }

    /**
     * Synchronized with stopCamera, so opening and closing never overlap. If a camera is already
     * open it only re-enables the controls; if any readiness flag is false it returns without
     * opening.
     */
    private synchronized void startCamera() {
        boolean doStart = surfaceReady.get() && screenOn.get() && resumed.get();
        if ((camera != null) || !doStart) {
            if (camera != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setControlsVisible(true);
                    }
                });
            }
            return;
        }

        Log.debug(TAG, "startCamera");

        try {
            // Chooses a camera id from the facing flag. The id actually opened is later used to
            // correct backFacing.
            cameraId = DeviceFeatures.findCameraId(
                    backFacing ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignored) {
                        // Ignored
                    }
                }
                camera = null;
                // Both branches show the same permission toast; then a back action is posted, so a
                // failed open leaves the screen.
                if (!PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus")
                        && !PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui")
                        && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                        && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleBack();
                    }
                });
                return;
            }

            // A new device starts with orientation unlocked, so reports and rotation are handled
            // again.
            orientationLocked.set(false);
            // setupPreviewSize chooses the preview size, writes its own parameters and sets
            // benchmarkResult, which the frame callback below reads.
            checkAspectRatio(setupPreviewSize());
            backFacing = DeviceFeatures.getFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.debug("FacingBack", String.valueOf(backFacing));

            // Reads the parameters again after setupPreviewSize applied its own. When the
            // continuous-focus demo option is on, the focus mode set here replaces the one chosen
            // there.
            Camera.Parameters params = camera.getParameters();
            updateDisplayOrientation();
            if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                if (DeviceFeatures.supportsContinuousPicture(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (backFacing) {
                        // Only with the back camera, capture is locked while autofocus is moving
                        // and unlocked when it settles, so a photo is not taken mid-focus.
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.debug("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    // Lock the takePhoto action
                                    LiveMakeupCtrl.setCaptureLocked(true);
                                } else {
                                    // Unlock the takePhoto action
                                    LiveMakeupCtrl.setCaptureLocked(false);
                                }
                            }
                        });
                    }
                } else if (DeviceFeatures.supportsAutoFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            camera.setParameters(params);

            // Copied into finals because the frame callback captures them. The same sizes are used
            // for every frame until the camera is reopened.
            final int previewWidth = benchmarkResult.previewSize.width;
            final int previewHeight = benchmarkResult.previewSize.height;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean first = true;
                private final DebugTimer cropLog = DebugTimer.create(
                        TestConfigHelper.getInstance().isDebugInfoEnabled(), "cropNV21");
                // The last frame size sent to the controller, starting at the full preview size.
                // It changes once cropping starts.
                private int frameW = previewWidth;
                private int frameH = previewHeight;
                // Run on the render thread, it emits itself into previewFrameSubject to signal
                // that a frame reached the renderer.
                private final Runnable removeTask = new Runnable() {
                    @Override
                    public void run() {
                        previewFrameSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        // On the first frame it attaches the FPS listener and schedules the
                        // analysis listener one second later. On every later frame it queues the
                        // draw signal instead.
                        if (first) {
                            cameraView.setRenderFrameRateListener(frameRateListener);
                            uiHandler.postDelayed(pendingStartTask, 1000L);
                        } else {
                            liveMakeupController.getCameraView().getGPUImage().runOnDraw(removeTask);
                        }
                        // The renderer's current frame size is the output shape that the crop
                        // below matches.
                        final int outputW = cameraView.getGPUImage().getScaleInfo().getFrameWidth();
                        final int outputH = cameraView.getGPUImage().getScaleInfo().getFrameHeight();
                        final LiveMakeupCtrl.Frame frame;
                        try {
                            frame = buildFrame(data, previewWidth, previewHeight, outputW, outputH);
                        } catch (final ArrayIndexOutOfBoundsException e) {
                            final Camera.Size psize = camera.getParameters().getPreviewSize();
                            Log.warn(TAG, String.format(Locale.US,
                                    "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, " +
                                            "cameraW=%d, cameraH=%d",
                                    data.length, previewWidth, previewHeight,
                                    outputW, outputH, psize.width, psize.height), e);
                            return;
                        }

                        // Frame size changes are pushed only when they happen; e.g. the first
                        // cropped 720x720 frame replaces 1280x720.
                        if (frame.width != frameW || frame.height != frameH) {
                            frameW = frame.width;
                            frameH = frame.height;

                            if (SkinCareCtrl.this.camera != null) {
                                liveMakeupController.getMakeupCtrl().setFrameSize(SkinCareCtrl.this.camera.new Size(frameW, frameH));
                            }

                            liveMakeupController.getMakeupCtrl().getLiveFilter().setFrameSize(frameW, frameH);
                        }

                        liveMakeupController.getMakeupCtrl().processFrame(frame);
                    } finally {
                        // Runs even when a frame is dropped, so the first-frame setup happens only
                        // once.
                        first = false;
                    }
                }

                // Builds a frame from the raw preview and, when the preview's shape differs from
                // the output's, crops the NV21 buffer in place around the centre. If the camera
                // info cannot be read, the uncropped frame is returned.
                private LiveMakeupCtrl.Frame buildFrame(byte[] data, int previewW, int previewH, int frameW, int frameH) {
                    LiveMakeupCtrl.Frame frame = new LiveMakeupCtrl.Frame();
                    frame.data = data;
                    frame.width = previewW;
                    frame.height = previewH;
                    frame.firstFrame = first;
                    Camera.CameraInfo cameraInfo;
                    try {
                        cameraInfo = DeviceFeatures.getCameraInfo(cameraId);
                    } catch (Exception e) {
                        Log.error(TAG, "onApplyOnPreview", e);
                        return frame;
                    }
                    // Display rotations other than the four listed leave degrees at 0.
                    int degrees = 0;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                        default:
                            break;
                    }

                    // The front camera is mirrored, so its result is negated. Example: front
                    // sensor orientation 270 with display at 0 gives 270, then (360 - 270) % 360 =
                    // 90. A back sensor at 90 with display 0 gives (90 - 0 + 360) % 360 = 90.
                    int result;
                    if (!backFacing) {
                        result = cameraInfo.orientation + degrees;
                        result %= 360;
                        result = (360 - result) % 360;
                    } else {
                        result = cameraInfo.orientation - degrees + 360;
                        result %= 360;
                    }

                    Rotation rotation;
                    switch (result) {
                        case 90:
                            rotation = Rotation.ROTATION_90;
                            break;
                        case 180:
                            rotation = Rotation.ROTATION_180;
                            break;
                        case 270:
                            rotation = Rotation.ROTATION_270;
                            break;
                        default:
                        case 0:
                            rotation = Rotation.NORMAL;
                            break;
                    }

                    // At 90 or 270 the sensor's width maps to the output height, so preview
                    // height/width is compared with output width/height directly. At 0 or 180 the
                    // output sides are swapped first so that the same comparison holds.
                    if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                        int temp = frameW;
                        frameW = frameH;
                        frameH = temp;
                    }

                    // Example: preview 1280x720 (ratio 0.5625) and output 1080x1080 (ratio 1) give
                    // 0.5625 < 1. So width is cut to alignTo16(720 / 1) = 720 at x = 280, and the
                    // crop is (280, 0, 1000, 720). Preview 1280x960 (ratio 0.75) and output
                    // 1080x1920 (ratio 0.5625) give 1.33 ≥ 1. So height becomes 720 at y = 120,
                    // and the crop is (0, 120, 1280, 840).
                    float previewRatio = (float) previewH / (float) previewW;
                    float frameRatio = (float) frameW / (float) frameH;
                    if (previewRatio != frameRatio) {
                        Rect crop;
                        if (previewRatio / frameRatio >= 1) {
                            int adjustedHeight = alignTo16((int) (previewW * frameRatio));
                            int y = (previewH - adjustedHeight) / 2;
                            crop = new Rect(0, y, previewW, y + adjustedHeight);
                        } else {
                            int adjustedWidth = alignTo16((int) (previewH / frameRatio));
                            int x = (previewW - adjustedWidth) / 2;
                            crop = new Rect(x, 0, x + adjustedWidth, previewH);
                        }
                        final DebugTimer.Session token = cropLog.start();
                        // The crop rewrites the same byte array, so frame.data still points at the
                        // camera's buffer, now holding the cropped image.
                        DeviceFeatures.cropNV21(data, previewW, previewH, crop);
                        token.close();
                        frame.data = data;

                        // The frame takes the crop's size, which onPreviewFrame then compares with
                        // the last size it sent.
                        frame.width = crop.width();
                        frame.height = crop.height();
                    }

                    return frame;
                }

                // Rounds down to a multiple of 16, e.g. 727 becomes 720, so the cropped NV21
                // planes keep aligned sides.
                private int alignTo16(int value) {
                    return value - (value % 16);
                }
            });
            // Once the preview callback is installed, the makeup controller gets the device and
            // id; the preview itself starts later in finishCameraSetup.
            liveMakeupController.getMakeupCtrl().setCamera(camera, cameraId);
            finishCameraSetup();
            pendingCameraTask2.run();
            pendingCameraTask2 = Runnables.doNothing();
        } catch (Exception e) {
            Log.debug(TAG, "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.launcherNoCameraAvailable);
                    handleBack();
                }
            });
        }
    }

    /**
     * Runs on the UI thread in a fixed order: layout, focus, filter setup and enabling the
     * controls. It subscribes to the first drawn frame before the preview is started, because a
     * PublishSubject does not replay an emission that came before the subscription. Errors are
     * only logged.
     */
    private void finishCameraSetup() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.requestLayout();
                    updateFocusArea();
                    applyOnPreview();
                    setControlsVisible(true);
                    observeFirstFrame();
                    refreshPreview();
                    previewController.startPreview();
                } catch (Exception e) {
                    Log.error(TAG, "setupCameraParameters", e);
                }
            }

            private void observeFirstFrame() {
                // Only one emission is taken. The first drawn frame reveals the preview and then
                // starts analysis; on error the preview is still revealed, but analysis is not
                // started here.
                captureSubscription = previewFrameSubject
                        .take(1L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                setPreviewVisible(true);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startSkinAnalysis();
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                setPreviewVisible(true);
                            }
                        });
            }

            // Leaves alpha at 0, so the preview stays hidden until the first frame arrives.
            private void refreshPreview() {
                setPreviewVisible(true);
                setPreviewVisible(false);
            }
        });
    }

    /**
     * Turns on all four analysis features at strength 50. Analysis is enabled here unless the
     * first-entry tutorial may still be pending; in that case the tutorial's dismiss handler
     * enables it.
     */
    private void startSkinAnalysis() {
        liveMakeupController.getMakeupCtrl().setAnalysisFeatures(true, true, true, true);
        liveMakeupController.getMakeupCtrl().setAnalysisStrength(50);
        if (!PreferenceHelper.getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareIntroEnabled()) {
            liveMakeupController.getMakeupCtrl().setAnalysisEnabled(true);
        }
    }

    /**
     * Uses the current display rotation and camera id, so it must run after the device is opened.
     */
    private void updateDisplayOrientation() {
        if (camera != null) {
            int degrees = DeviceFeatures.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * Uses a local copy for the null check, then gives the controller the current camera and
     * facing.
     */
    private void updateFocusArea() {
        final FocusAreaController controller = focusAreaController;
        if (controller != null) {
            controller.setCamera(camera);
            focusAreaController.setFacingBack(backFacing);
        }
    }

    /**
     * Synchronized and safe to call again: it returns at once when no camera is open. Each step
     * catches its own exception, so stopping the preview, notifying the controller, releasing the
     * device and clearing the field all still happen.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.debug(TAG, "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        sendFps(-1);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error(TAG, "stopCamera", e);
        }
        liveMakeupController.getMakeupCtrl().onCameraStopped();
        try {
            camera.release();
        } catch (Exception e) {
            Log.error(TAG, "stopCamera", e);
        }
        camera = null;
    }

    /**
     * The only button returns to the live preview and restarts the timer.
     */
    private void showAnalysisWarning() {
        new AlertDialog.Builder(activity)
                .withSingleButton()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToPreview();
                        resetElapsedTimer();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Runs on the analysis executor. If the renderer has no output size yet, the controls are
     * re-enabled and a cancelled future is returned. Otherwise the capture counts only when the
     * live report is complete and the capture is valid; any other outcome completes the future and
     * shows the analysis warning.
     */
    private ListenableFuture<Void> analyzeSkin(final SkinCare.SkinAnalysisParameters params) {
        if (!outputReady) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> future = SettableFuture.create();
        liveMakeupController.getMakeupCtrl().capture(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptured(LiveMakeupCtrl.CaptureResult capture) {
                // Needs both a complete live report and a valid capture, since mergeReport
                // combines them.
                if (isReportComplete(analysisReport) && capture.valid) {
                    AsyncHelper.addCallback(
                            processCapture(capture),
                            new ResultCallback2<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                }

                                @Override
                                public void onComplete() {
                                    future.set(null);
                                }
                            });
                    return;
                }
                future.set(null);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAnalysisWarning();
                    }
                });
            }

            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                // Once the still image is ready, the camera is closed. Returning to the preview
                // reopens it.
                previewController.close();
            }
        }, backFacing, true, params);
        return future;
    }

    /**
     * The returned future completes when the result has been shown. The work is posted to the UI
     * thread through the permission gate, and when the test option is on, a score input dialog
     * must be dismissed first.
     */
    private ListenableFuture<Void> processCapture(final LiveMakeupCtrl.CaptureResult capture) {
        final SettableFuture<Void> done = SettableFuture.create();
        final ActivityUtils.FeatureGate gate = PermissionChecker.forActivity(activity);
        uiHandler.post(PermissionChecker.guard(gate, new Runnable() {
            @Override
            public void run() {
                captureResult = mergeReport(capture);
                if (TestConfigHelper.getInstance().isSkinCareScoreInputDialogEnabled()) {
                    final SkinScoreInputDialog dialog = new SkinScoreInputDialog(activity, captureResult.report);
                    dialog.setOnDismissListener(PermissionChecker.wrapDismiss(gate, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showCaptureResult();
                        }
                    }));
                    dialog.show();
                } else {
                    showCaptureResult();
                }
            }

            // Shows the result, applies the merged scores with every bar selected, restarts the
            // timer, counts the capture and records the result-screen event, in that order.
            private void showCaptureResult() {
                if (quickLaunchEnabled) {
                    LocationTracker.getInstance().updateLocation(locationHelper.getLocation());
                }
                showResult(false);
                applyReport(captureResult.report, true);
                final ScoreSelection all = new ScoreSelection(true, true, true, true);
                applyScoreSelection(all);
                resetElapsedTimer();
                ++captureCount;
                SkinCarePreviewEvent.setSource("show")
                        .acneButtonShown(acneButton.getVisibility() == View.VISIBLE)
                        .page("cam_preview").send();
                done.set(null);
            }
        }));
        return done;
    }

    /**
     * Keeps each live sub-score unless the capture differs from it by more than 10. E.g. live spot
     * 70 with captured 85 becomes 85, but captured 78 keeps 70. Total score and skin age come from
     * the capture only when the live value is 0. analysisReport is changed in place, and the
     * returned result is always marked valid.
     */
    private LiveMakeupCtrl.CaptureResult mergeReport(final LiveMakeupCtrl.CaptureResult result) {
        final SkinCare.SkinAnalysisReport local = analysisReport;
        if (local != null) {
            final int tolerance = 10;
            if (Math.abs(local.spot_report - result.report.spot_report) > tolerance) {
                local.spot_report = result.report.spot_report;
            }
            if (Math.abs(local.texture_report - result.report.texture_report) > tolerance) {
                local.texture_report = result.report.texture_report;
            }
            if (Math.abs(local.wrinkle_report - result.report.wrinkle_report) > tolerance) {
                local.wrinkle_report = result.report.wrinkle_report;
            }
            if (Math.abs(local.dark_circle_report - result.report.dark_circle_report) > tolerance) {
                local.dark_circle_report = result.report.dark_circle_report;
            }
            if (local.total_score == 0) {
                local.total_score = result.report.total_score;
            }
            if (local.skin_age == 0) {
                local.skin_age = result.report.skin_age;
            }
            return new LiveMakeupCtrl.CaptureResult(result.originalImage, result.afterImage,
                    result.beforeImage, result.faces, local, true);
        }
        return result;
    }

    /**
     * Switches the screen to result mode: the compare view gets the before and after images, the
     * facing and daily buttons are hidden, live analysis is detached and the score bars become
     * clickable. The acne button appears only when acne tracking is on.
     */
    private void showResult(boolean animate) {
        orientationListener.disable();
        compareView.prepare();
        compareView.setBeforeImage(captureResult.beforeImage);
        compareView.setAfterImage(captureResult.afterImage);
        compareView.setVisibility(View.VISIBLE);
        cameraBackButton.setClickable(true);
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setVisibility(View.VISIBLE);
        compareButton.setOnClickListener(compareToggleListener);
        cameraDailyButton.setVisibility(View.GONE);
        liveMakeupController.getMakeupCtrl().setAnalysisListener((SkinCare.AnalysisListener) null);
        setScoreItemsEnabled(true);
        setFaceCenterVisible(false);
        LiveMakeupCtrl.setCaptureLocked(false);
        YMKSkincareLivecam.setActive(false);
        skinDiaryButton.setVisibility(View.VISIBLE);
        acneButton.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels any countdown, disables the camera controls until the camera is ready again, shows
     * navigation and clears all scores and panels.
     */
    private void resetPreviewUi() {
        if (shotTimer != null) {
            shotTimer.cancel();
            shotTimer = null;
        }
        setControlsVisible(false);
        setNavigationVisible(true);
        resetDetectPanels2();
    }

    /**
     * Zeroes the bars, clears the check panels, deselects every bar and returns to the detection
     * layout.
     */
    private void resetDetectPanels2() {
        setScoreBars(true, 0, 0, 0, 0);
        resetDetectPanels();
        resetScoreBars();
        setResultVisible(false);
    }

    /**
     * Clears the result and restores the live-preview controls. When resume skipped opening the
     * camera (paused2), the surface is rebuilt so surfaceCreated opens it; otherwise the camera is
     * reopened directly.
     */
    private void backToPreview() {
        hideResult();
        LiveMakeupCtrl.setCaptureLocked(false);
        resetPreviewUi();
        scoreFilter = SkinCareDaily.Score.ALL;
        orientationListener.enable();
        cameraDailyButton.setVisibility(hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
        centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        skinDiaryButton.setVisibility(View.GONE);
        acneButton.setVisibility(View.GONE);
        if (paused2) {
            paused2 = false;
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // Re-show the camera view so that its surface gets recreated.
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }
    }

    /**
     * Also releases the compare view's images and clears the controller's result, so the next
     * capture starts fresh.
     */
    private void hideResult() {
        hideCompareMode();
        compareView.setVisibility(View.GONE);
        compareView.release();
        compareButton.setVisibility(View.GONE);
        setFaceCenterVisible(true);
        liveMakeupController.getMakeupCtrl().clearResult();
        YMKSkincareLivecam.setActive(true);
    }

    private void setFaceCenterVisible(boolean visible) {
        faceCenterRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public CameraController getCameraController() {
        return liveMakeupController;
    }

    /**
     * Returns the countdown flag, not camera state. CaptureTask.run relies on this to keep
     * ticking.
     */
    @Override
    public boolean isCameraReady() {
        return countdownActive;
    }

    /**
     * Plays sound 2 and logs the capture with the preview time, then runs analyzeSkin on the
     * analysis executor. The returned future follows that result through setFuture.
     */
    private ListenableFuture<Void> runAnalysis(final SkinCare.SkinAnalysisParameters parameters, final String source) {
        frameHelper.play(2);
        YMKSkincareLivecam.create(source).duration(elapsedTimer != null ? elapsedTimer.getElapsedTime() : 0L).send();
        final SettableFuture<Void> future = SettableFuture.create();
        CameraController.ANALYSIS_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                future.setFuture(analyzeSkin(parameters));
            }
        });
        return future;
    }

    /**
     * Runs on the render thread. It resets effects to intensity 50 with the stored soften and
     * sharpen settings. A new filter group is installed only when none exists or the view holds a
     * different filter, and its onOutputSizeChanged is what sets outputReady.
     */
    private void applyOnPreview() {
        liveMakeupController.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "applyOnPreview");

                CLMakeupLiveFilter filter = liveMakeupController.getMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasFilterConfig()) {
                    filter.setFilterConfig(LiveDemoConfigHelper.getInstance().getFilterConfig());
                }
                liveMakeupController.getMakeupCtrl().clearEffects();
                liveMakeupController.getMakeupCtrl().setEffectIntensity(50);
                liveMakeupController.getMakeupCtrl().setSoftenEnabled(enableSoftening);
                liveMakeupController.getMakeupCtrl().setSharpenEnabled(enableSharpening);

                if (liveFilter == null || liveFilter != cameraView.getFilter()) {
                    liveFilter = new FilterGroup() {
                        @Override
                        public void onOutputSizeChanged(int width, int height) {
                            Log.debug(TAG, "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            outputReady = width > 0 && height > 0;
                        }
                    };
                    liveFilter.addFilter(filter);
                    cameraView.setFilter(liveFilter);
                }
            }
        });
    }

    /**
     * Asks the benchmark estimator for a preview size from the supported sizes, available memory,
     * the stored benchmark pixel count and a 15 FPS target. It applies that size in NV21, uses the
     * same picture size only if the camera supports exactly it, and prefers auto focus over
     * continuous.
     */
    private PreviewSize setupPreviewSize() {
        final Camera.Parameters params = camera.getParameters();
        final List<Camera.Size> cameraSizeList = params.getSupportedPreviewSizes();
        final float availableMemorySizeMB = QuickLaunchPreferenceHelper.QuickLaunchHelper.getAvailableMemory();
        final Resolution benchmarkSize = QuickLaunchPreferenceHelper.QuickLaunchHelper.getBenchmarkSize();
        benchmarkResult = LiveMakeupBenchmark.estimate(
                cameraSizeList,
                availableMemorySizeMB,
                benchmarkSize.getWidth() * benchmarkSize.getHeight(),
                getTargetFps());
        final PreviewSize previewSize = benchmarkResult.previewSize;

        liveMakeupController.getMakeupCtrl().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);

        postBenchmarkInfo(benchmarkResult);

        for (Camera.Size imageSize : params.getSupportedPictureSizes()) {
            if (imageSize.width == previewSize.width && imageSize.height == previewSize.height) {
                params.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        final List<String> focus = params.getSupportedFocusModes();
        if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(params);
        liveMakeupController.getMakeupCtrl().setPreviewSize(previewSize);

        // && binds tighter than ||, so this is (640x480) or (estimated FPS < 0).
        lowResolutionPreview = benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480
                || benchmarkResult.estimatedFps < 0;
        return previewSize;
    }

    /**
     * Sends debug messages 2 to 6: size text, estimated FPS, bit rate, CPU and GPU benchmark.
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.Result benchmarkResult) {
        uiHandler.obtainMessage(2, benchmarkResult.previewSize.width + "x" + benchmarkResult.previewSize.height).sendToTarget();
        uiHandler.obtainMessage(3, benchmarkResult.estimatedFps).sendToTarget();
        uiHandler.obtainMessage(4, benchmarkResult.videoBitRate).sendToTarget();
        uiHandler.obtainMessage(5, QuickLaunchPreferenceHelper.QuickLaunchHelper.getCpuBenchmark()).sendToTarget();
        uiHandler.obtainMessage(6, QuickLaunchPreferenceHelper.QuickLaunchHelper.getGpuBenchmark()).sendToTarget();
    }

    @Override
    public boolean isLiveMode() {
        return widePreview;
    }

    /**
     * An open range 0.1 either side of 16/9 (about 1.778). E.g. 1280x720 gives 1.778, which is
     * inside, and 640x480 gives 1.333, which is outside.
     */
    private void checkAspectRatio(final PreviewSize size) {
        uiHandler.post(PermissionChecker.guard(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                final Range<Float> ratio_16_9 = Range.open(1.6777778f, 1.8777778f);
                final float scale = (float) size.width / (float) size.height;
                widePreview = ratio_16_9.contains(scale);
            }
        }));
    }

    /**
     * Called off the UI thread. The report is copied so later changes by the engine cannot alter
     * the stored one. In landscape the stored report is dropped and null is shown instead.
     */
    @Override
    public void onAnalysisReport(final SkinCare.SkinAnalysisReport report) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (orientationLocked.get()) {
                    return;
                }

                if (!landscapeWarned.get()) {
                    analysisReport = copyReport(report);
                    updateReport(report, true);
                } else {
                    analysisReport = null;
                    updateReport((SkinCare.SkinAnalysisReport) null, true);
                }
            }
        });
    }

    private SkinCare.SkinAnalysisReport copyReport(final SkinCare.SkinAnalysisReport src) {
        final SkinCare.SkinAnalysisReport dst = new SkinCare.SkinAnalysisReport();
        dst.wrinkle_report = src.wrinkle_report;
        dst.spot_report = src.spot_report;
        dst.texture_report = src.texture_report;
        dst.dark_circle_report = src.dark_circle_report;
        dst.total_score = src.total_score;
        dst.skin_age = src.skin_age;

        return dst;
    }

    /**
     * Posted again even when already on the UI thread, so it runs after the current message. A
     * complete report starts a 3-step countdown only when none is running, the host is not paused
     * and no result is showing. An incomplete one cancels any running countdown.
     */
    private void updateReport(final SkinCare.SkinAnalysisReport report, final boolean allScores) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (orientationLocked.get()) {
                    return;
                }

                if (shotTimer == null && isReportComplete(report)
                        && !paused
                        && !isPreviewShowing()) {
                    shotTimer = new ShotAndCountdownTimer();
                    shotTimer.start(3);
                }
                if (shotTimer != null && !isReportComplete(report)) {
                    shotTimer.cancel();
                    shotTimer = null;
                }

                applyReport(report, allScores);
            }
        });
    }

    /**
     * A complete report shows the total, age and four sub-scores on a fully opaque panel. Anything
     * else clears the selection, dims the panel to 40% and zeroes the bars.
     */
    private void applyReport(final SkinCare.SkinAnalysisReport report, final boolean allScores) {
        final boolean isComplete = isReportComplete(report);
        setResultVisible(isComplete);
        if (isComplete) {
            scorePanel.setAlpha(1.0f);
            scorePanel.setActivated(true);
            totalScoreText.setText(String.valueOf(report.total_score));
            skinAgeText.setText(String.valueOf(report.skin_age));

            setScoreBars(allScores, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            applyScoreSelection(new ScoreSelection(false, false, false, false));
            scorePanel.setAlpha(0.4f);
            scorePanel.setActivated(false);
            setScoreBars(allScores, 0, 0, 0, 0);
        }
    }

    /**
     * Bars are indexed by Score ordinal, so the order of the constants must match SCORE_VIEW_IDS.
     */
    private void setScoreBars(boolean allScores, int spot, int wrinkle, int texture, int darkCircle) {
        scoreBars[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, allScores);
        scoreBars[SkinCareDaily.Score.SPOT.ordinal()].setActive(spot != 0);
        scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, allScores);
        scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].setActive(spot != 0);
        scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, allScores);
        scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].setActive(spot != 0);
        scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, allScores);
        scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActive(spot != 0);
    }

    /**
     * Clears selection without animation, then marks all five slots active, including any slot not
     * named by the four Score constants used here.
     */
    private void resetScoreBars() {
        scoreBars[SkinCareDaily.Score.SPOT.ordinal()].setSelected(false, false);
        scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(false, false);
        scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(false, false);
        scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(false, false);
        for (ScoreBar bar : scoreBars) {
            bar.setActive(true);
        }
    }

    /**
     * Each panel may be null before bindViews has run, so each is checked.
     */
    private void resetDetectPanels() {
        if (lightingPanel != null) {
            lightingPanel.setState(0);
        }
        if (facePanel != null) {
            facePanel.setState(0);
        }
        if (faceInCirclePanel != null) {
            faceInCirclePanel.setState(0);
        }
    }

    /**
     * A zero in any field counts as not yet measured. So a report is complete only when it is
     * non-null and all six values are non-zero.
     */
    private static boolean isReportComplete(SkinCare.SkinAnalysisReport report) {
        return report != null
                && !(report.skin_age == 0
                || report.total_score == 0
                || report.spot_report == 0
                || report.wrinkle_report == 0
                || report.texture_report == 0
                || report.dark_circle_report == 0);
    }

    /**
     * Switches between the detection layout and the score layout. Only in score mode are the bars
     * and health view clickable, and the face circle is hidden.
     */
    private void setResultVisible(boolean visible) {
        skinDetectRegion.setVisibility(visible ? View.GONE : View.VISIBLE);
        skinScoreRegion.setVisibility(visible ? View.VISIBLE : View.GONE);

        setClickListenerAll(visible ? lockedClickListener : null,
                skinHealthView,
                scoreBars[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());

        setFaceCenterVisible(!visible);

        YMKSkincareLivecam.setScoreShown(visible);
    }

    /**
     * Maps each quality to a panel state (0 none, 1 not good, 2 ok, 3 good). Lighting keeps 2 and
     * 3, frontal pose maps 2 to 3, face area keeps only 3, and other non-zero values become 1. A
     * zero anywhere resets all three panels. The warning reports the first problem in the order
     * lighting, pose, position; e.g. lighting 2, pose 1, area 3 gives the frontal-face warning.
     */
    @Override
    public void onCheckResult(final SkinCare.SkinCareCheckResult checkResult) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (orientationLocked.get()) {
                    return;
                }

                if (checkResult != null && !landscapeWarned.get()) {
                    // Any quality of 0 means the check is not complete and all panels are reset
                    boolean incomplete = false;

                    int lightingState;
                    switch (checkResult.m_lighting_quality) {
                        case 0:
                            incomplete = true;
                            lightingState = 0;
                            break;
                        case 2:
                            lightingState = 2;
                            break;
                        case 3:
                            lightingState = 3;
                            break;
                        default:
                            lightingState = 1;
                            break;
                    }

                    int faceFrontalPoseState;
                    switch (checkResult.m_face_frontal_quality) {
                        case 0:
                            incomplete = true;
                            faceFrontalPoseState = 0;
                            break;
                        case 2:
                            faceFrontalPoseState = 3;
                            break;
                        default:
                            faceFrontalPoseState = 1;
                            break;
                    }

                    int faceCenterState;
                    switch (checkResult.m_face_area_quality) {
                        case 0:
                            incomplete = true;
                            faceCenterState = 0;
                            break;
                        case 3:
                            faceCenterState = 3;
                            break;
                        default:
                            faceCenterState = 1;
                            break;
                    }

                    lightingPanel.setState(incomplete ? 0 : lightingState);
                    facePanel.setState(incomplete ? 0 : faceFrontalPoseState);
                    faceInCirclePanel.setState(incomplete ? 0 : faceCenterState);

                    if (checkResult.m_is_face_detected && !incomplete) {
                        if (lightingState == 1) {
                            centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_light_warning));
                        } else if (faceFrontalPoseState == 1) {
                            centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_frontal_face_warning));
                        } else if (faceCenterState == 1) {
                            // A face-area quality of 1 means too far away; other low values ask
                            // the user to keep the face in the circle.
                            if (checkResult.m_face_area_quality != 1) {
                                centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                            } else {
                                centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_too_far_away));
                            }
                        } else {
                            centerWarningText.setText("");
                        }
                    } else {
                        centerWarningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                    }
                } else {
                    resetDetectPanels();
                }
            }
        });
    }

    /**
     * Pressed state is cleared when disabling, so a bar does not stay highlighted while processing
     * runs.
     */
    private void setScoreItemsEnabled(boolean enabled) {
        ViewGroupUtils group = ViewGroupUtils.of(
                scoreBars[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());

        if (!enabled) {
            group.setPressed(false);
        }
        group.setEnabled(enabled);
    }

    /**
     * A click on a bar that is already selected is ignored. Otherwise the bars are disabled until
     * processing finishes, and showResult re-enables them. Each sub-score bar selects only its own
     * score; any other view, such as the health view, selects all four.
     */
    private void onScoreSelected(final View view, boolean animate) {
        if (view.isSelected()) {
            return;
        }
        setScoreItemsEnabled(false);

        String source;
        final ScoreSelection selection;
        final SkinCare.SkinAnalysisParameters parameters;
        if (view == scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
            selection = new ScoreSelection(true, false, false, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.WRINKLE;
            isPreviewShowing();
            source = "wrinkle";
        } else if (view == scoreBars[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
            selection = new ScoreSelection(false, true, false, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.SPOT;
            isPreviewShowing();
            source = "spot";
        } else if (view == scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
            selection = new ScoreSelection(false, false, true, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.TEXTURE;
            isPreviewShowing();
            source = "texture";
        } else if (view == scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
            selection = new ScoreSelection(false, false, false, true);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.DARK_CIRCLE;
            isPreviewShowing();
            source = "dark_circle";
        } else {
            selection = new ScoreSelection(true, true, true, true);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.ALL;
            source = isPreviewShowing() ? "all" : null;
        }

        analyzeSelection(parameters, source, selection, animate);
    }

    /**
     * Acts only while a result is showing: it updates the selection, logs the event and re-renders
     * the captured image for these parameters.
     */
    private void analyzeSelection(SkinCare.SkinAnalysisParameters parameters, String source,
                                  ScoreSelection scores, boolean animate) {
        if (isPreviewShowing()) {
            applyScoreSelection(scores);
            SkinCarePreviewEvent.setSource(source)
                    .acneButtonShown(acneButton.getVisibility() == View.VISIBLE)
                    .page("cam_preview").send();
            processBitmap(parameters, captureResult, animate);
        }
    }

    private void openSkinDiary() {
        saveSkinRecord(false);
    }

    /**
     * Record paths come from the current time. In the background it saves the original image, then
     * an avatar cropped around the first face. If the avatar fails the original is deleted, and
     * the record is written only when both files exist. The next screen is launched after the task
     * even when no record was written.
     */
    private void saveSkinRecord(final boolean backToCamera) {
        final Date now = new Date();
        final String recordName = SkinCareDaily.getRecordName(now);
        final String originalPath = SkinCareDaily.getOriginalPath(recordName);
        final String avatarPath = SkinCareDaily.getAvatarPath(recordName);
        final BusySession busy = host.showBusy(500L, 0);

        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void v) throws TaskError {
                if (saveImages()) {
                    saveRecord();
                }
                return null;
            }

            private boolean saveImages() {
                final File originalFile = new File(originalPath);
                // A missing directory that cannot be created stops the save before any file is
                // written.
                if (!originalFile.getParentFile().exists()) {
                    if (!originalFile.getParentFile().mkdirs()) {
                        return false;
                    }
                }
                Bitmaps.Saver.DEFAULT.save(captureResult.originalImage, originalFile);

                Bitmap small = null;
                try {
                    // Needs at least one face; an empty list throws and is handled like any other
                    // avatar failure.
                    small = SkinCareDaily.createAvatar(captureResult.originalImage, captureResult.faces.get(0).getFaceRect());
                    File smallFile = new File(avatarPath);
                    Bitmaps.Saver.DEFAULT.save(small, smallFile);
                } catch (Exception ex) {
                    originalFile.delete();
                    ex.printStackTrace();
                    return false;
                } finally {
                    if (small != null) {
                        small.recycle();
                    }
                }

                return true;
            }

            private void saveRecord() {
                SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
                record.date = now;
                record.originalUrl = Uri.fromFile(new File(originalPath));
                record.avatarUrl = Uri.fromFile(new File(avatarPath));
                record.spot = captureResult.report.spot_report;
                record.texture = captureResult.report.texture_report;
                record.wrinkle = captureResult.report.wrinkle_report;
                record.darkCircle = captureResult.report.dark_circle_report;
                record.totalScore = captureResult.report.total_score;
                record.skinAge = captureResult.report.skin_age;
                record.time = now;
                record.deviceInfo = new SkinCareDaily.DeviceInfo();
                // Stored in lower case and trimmed, so the same device always gives the same
                // string.
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                SkinCareDaily.saveRecord(record);
                new SkinScoreEvent(record.skinAge, record.totalScore, record.spot,
                        record.wrinkle, record.texture, record.darkCircle).send();
            }
        }.execute(null).then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(Void ignore) {
                YMKSkincareLivecam.setActive(false);
                dismissBusy();
                final String targetClassName = activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                final Class<?> targetClass = (Class<?>) activity.getIntent().getSerializableExtra(targetClassName);
                // Goes back to the launching screen only when it was the acne camera or the
                // skin-care screen; any other or missing target opens the skin-care screen.
                final boolean onlyReport = targetClass == null
                        || !(targetClass.equals(AcneCamActivity.class) || targetClass.equals(SkinCareActivity.class));
                ActivityLauncher.openSkinCare(activity, onlyReport ? SkinCareActivity.class : targetClass,
                        backToCamera, scoreFilter, backFacing, brandCenterKey, false);
                activity.finish();
            }

            // Shows a generic error and re-enables the score bars, but stays on this screen.
            @Override
            protected void onError(int error) {
                super.onError(error);
                ToastUtils.show(R.string.more_error);
                dismissBusy();
            }

            private void dismissBusy() {
                busy.close();
                setScoreItemsEnabled(true);
            }
        });
    }

    /**
     * Non-realtime parameters with only the selected features turned on, used for still-image
     * analysis.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(ScoreSelection selection) {
        return SkinCare.SkinAnalysisParameters.builder()
                .realtime(false)
                .wrinkle(selection.wrinkle)
                .spot(selection.spot)
                .texture(selection.texture)
                .darkCircle(selection.darkCircle);
    }

    /**
     * When all four are selected, no single bar is highlighted: the health view is selected and
     * the text shadows are off. A single selection highlights its bar and adds a black shadow to
     * the health and total text.
     */
    private void applyScoreSelection(ScoreSelection scores) {
        final boolean allScores = scores.wrinkle && scores.spot && scores.texture && scores.darkCircle;
        scoreBars[SkinCareDaily.Score.SPOT.ordinal()].setSelected(scores.spot && !allScores, true);
        scoreBars[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(scores.wrinkle && !allScores, true);
        scoreBars[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(scores.texture && !allScores, true);
        scoreBars[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(scores.darkCircle && !allScores, true);
        skinHealthView.setSelected(allScores);
        if (allScores) {
            skinHealthText.setShadowLayer(0f, 0f, 0f, 0);
            totalScoreText.setShadowLayer(0f, 0f, 0f, 0);
        } else {
            skinHealthText.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            totalScoreText.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        }
    }

    /**
     * Here "preview" means the captured result in the compare view, not the live camera preview.
     */
    private boolean isPreviewShowing() {
        return compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * In the background, copies the original bitmap's pixels into an int array (w*h entries;
     * 1080x1440 gives 1,555,200) and renders the analysis for the selected scores. On success, the
     * rendered bitmap goes into the before-image slot of a new result. Success or failure, the
     * result is shown again, which re-enables the bars.
     */
    private void processBitmap(final SkinCare.SkinAnalysisParameters parameters,
                               final LiveMakeupCtrl.CaptureResult source,
                               final boolean animate) {
        final BusySession busy = host.showBusy(500L, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void ignored) {
                if (parameters != null
                        && source != null
                        && !CollectionUtils.isEmpty(source.faces)
                        && source.originalImage != null) {
                    final int w = source.originalImage.getWidth();
                    final int h = source.originalImage.getHeight();
                    final int[] pixels = new int[w * h];
                    source.originalImage.getPixels(pixels, 0, w, 0, 0, w, h);
                    return liveMakeupController.getMakeupCtrl().renderAnalysis(w, h, parameters, pixels);
                }
                return null;
            }

            @Override
            protected void onDone(Bitmap bitmap) {
                if (bitmap != null) {
                    captureResult = new LiveMakeupCtrl.CaptureResult(
                            source.originalImage,
                            source.afterImage,
                            bitmap,
                            source.faces,
                            source.report,
                            source.valid);
                }
                finishProcessing();
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);
                finishProcessing();
            }

            private void finishProcessing() {
                busy.close();
                hideCompareMode();
                showResult(animate);
            }
        }.execute(null);
    }

    private void showCompare() {
        // Only the flag and the button's activated state are kept here; compareView runs the
        // comparison itself.
        compareMode = true;
        compareView.startCompare();
        SkinCarePreviewEvent.setSource("compare").page("cam_preview").send();
        compareButton.setActivated(true);
    }

    private void hideCompareMode() {
        compareMode = false;
        compareView.stopCompare();
        compareButton.setActivated(false);
    }

    /**
     * Any acne-record update re-runs the full query rather than using the map passed in.
     */
    @Override
    public void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> map) {
        updateAcneDiaryState();
    }

    /**
     * Any skin-record update re-runs the three-month query that decides whether the daily button
     * is shown.
     */
    @Override
    public void onSkinRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        updateSkinDiaryVisibility2();
    }

    /**
     * Pause, reset and start, in that order, restart the count from zero. Nothing happens before
     * resume creates the timer.
     */
    private void resetElapsedTimer() {
        if (elapsedTimer != null) {
            elapsedTimer.pause();
            elapsedTimer.reset();
            elapsedTimer.start();
        }
    }

    /**
     * The help button appears only after post ids are fetched and one exists for the skin-care
     * tutorial. Clicks go through the host's busy controller, and fetch errors are only logged.
     */
    @SuppressLint("CheckResult")
    private void setupTutorialButton() {
        TutorialHelper.fetchPostIds().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Map<String, Long>>() {
            @Override
            public void accept(Map<String, Long> tutorialStartTimeMap) throws Exception {
                cameraHelpButton = findView(R.id.cameraHelpButton);
                if (cameraHelpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                    cameraHelpButton.setVisibility(View.VISIBLE);
                    cameraHelpButton.setOnClickListener(host.busyController().wrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YMKSkincareLivecam.create("tutorial").send();
                            final Uri tutorial = TutorialHelper.getPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                            Intents.openUri(activity, tutorial, null, null);
                        }
                    }));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.debug(TAG, "", throwable);
            }
        });
    }

    private void setCountdownStart(boolean started) {
        countdownActive = started;
    }

    /**
     * The FPS target passed to the preview-size estimator.
     */
    private float getTargetFps() {
        return 15;
    }

    /**
     * No shopping cart exists on this screen, so callers receive null.
     */
    @Override
    public ShoppingCartWidget getShoppingCart() {
        return null;
    }

    /**
     * Always false, whatever camera is open; the real facing is in backFacing.
     */
    @Override
    public boolean isFrontFacing() {
        return false;
    }

    @Override
    public final boolean isPanelShown() {
        return false;
    }

    /**
     * The LiveCameraView methods from here to the end of the list do nothing on this screen.
     */
    @Override
    public void showCategories() {
        // No categories in skin care
    }

    @Override
    public void hideCategories() {
        // No categories in skin care
    }

    @Override
    public final void openUri(Uri uri) {
    }

    @Override
    public void showMessage(CharSequence caption) {
        // Skin care shows no messages
    }

    @Override
    public void applySku(SkuUnit2 skuUnit, int parentIndex) {
    }

    @Override
    public void setProgressShown(boolean show) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void openSharedUri(Uri uri) {
    }

    @Override
    public void setStatusIndicator(int resId) {
    }

    @Override
    public void setPageIndex(int index) {
    }

    @Override
    public void setTabsEnabled(boolean enable) {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    /**
     * One countdown at a time, driven by a Handler. It is created from the uiHandler's posted
     * task, so its Handler uses the main looper.
     */
    class ShotAndCountdownTimer {

        private int countdown;
        private CaptureTask captureTask;
        private final Handler handler = new Handler();

        /**
         * Fails the running task's future with this class's own Exception, removes its next tick
         * and hides both countdown texts. Calling it with no task running only hides the texts.
         */
        public void cancel() {
            setCountdownStart(false);
            final CaptureTask task = captureTask;
            if (task != null) {
                task.future.setException(new Exception());
                handler.removeCallbacks(captureTask);
                captureTask = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Cancels any previous countdown first, so only one task ever posts ticks.
         */
        void start(int seconds) {
            cancel();
            countdown = seconds;
            captureTask = new CaptureTask();
            captureTask.start();
        }

        /**
         * Runs analyzeWithCamera with all four scores on the analysis executor, tagged
         * "auto_captured".
         */
        ListenableFuture<Void> capture() {
            final SettableFuture<Void> future = SettableFuture.create();
            CameraController.ANALYSIS_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ScoreSelection all = new ScoreSelection(true, true, true, true);
                    analyzeWithCamera(buildParameters(all), "auto_captured");
                }
            });
            return future;
        }

        private void showCountdown(CharSequence text, float textSize) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * start() sets the countdown flag and runs the first tick at once. Each tick shows the
         * number, posts the next one 666 ms later and counts down. start(3) shows 3, 2, 1 and
         * captures on the fourth run, about 2 s (3 × 666 ms) after starting.
         */
        class CaptureTask implements Runnable {

            final SettableFuture<Void> future = SettableFuture.create();

            public void start() {
                setCountdownStart(true);
                run();
            }

            public void finish() {
                setCountdownStart(false);
            }

            @Override
            public void run() {
                // The countdown stops early and captures when isCameraReady (the countdown flag)
                // turns false.
                if (countdown > 0 && isCameraReady()) {
                    showCountdown(String.valueOf(countdown), ResourceUtils.getDimension(
                            countdown > 0 ? R.dimen.t126dp : R.dimen.t47dp));
                    handler.postDelayed(this, 666L);
                    if (enableBrightening) {
                        frameHelper.play(1);
                    }
                    countdown--;
                } else {
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    future.setFuture(capture());
                    finish();
                }
            }

        }

        /**
         * Inside ShotAndCountdownTimer the name Exception means this class, so cancel fails the
         * future with a CancellationException. Each construction is logged.
         */
        class Exception extends CancellationException {

            public Exception() {
                Log.error(TAG, "ShotAndCountdownTimer#Exception");
            }

        }

    }

    /**
     * Replaces the inherited selection handling with a plain toggle of the text view's selected
     * state. It ignores animate and does nothing when there is no text view or the state is
     * unchanged.
     */
    private class ScoreBar extends SkinCareDaily.ScoreBarHolder {

        ScoreBar(View view) {
            super(view);
        }

        @Override
        public void setSelected(boolean enabled, boolean animate) {
            if (textView == null || enabled == textView.isSelected()) {
                return;
            }
            textView.setSelected(enabled);
        }

    }

    /**
     * Which of the four sub-scores to analyse or highlight; all true means the overall skin-health
     * view.
     */
    private static class ScoreSelection {

        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        ScoreSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }

    }

    /**
     * Holds the controller weakly, so queued camera work does nothing once it is gone. Opening,
     * closing, starting and switching are all queued on the shared camera executor, in the order
     * they are called.
     */
    private static class PreviewController {

        private final Executor executor = CameraController.CAMERA_EXECUTOR;
        private final WeakReference<SkinCareCtrl> ctrlRef;

        PreviewController(SkinCareCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * If starting the preview fails, the device is released and the field cleared, so the next
         * open can start from scratch.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final SkinCareCtrl ctrl = ctrlRef.get();
                    if (ctrl == null || ctrl.camera == null) {
                        return;
                    }
                    try {
                        ctrl.camera.startPreview();
                    } catch (Exception e) {
                        try {
                            ctrl.camera.release();
                        } catch (Exception ignored) {
                            // Ignore
                        }
                        ctrl.camera = null;
                    }
                }
            });
        }

        /**
         * Disables the controls on the calling thread, then opens the camera on the executor.
         * Afterwards it posts a capture unlock, which runs even when startCamera did nothing.
         */
        void open() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setControlsVisible(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    unlockCapture();
                }

                private void unlockCapture() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setCaptureLocked(false);
                        }
                    });
                }
            });
        }

        void close() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        /**
         * changeCameraFacing runs on the executor and itself calls open, which queues one more
         * task on the same executor.
         */
        void switchFacing() {
            final SkinCareCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }

    }

    /**
     * Shows benchmark and FPS details when debug info is on. Otherwise it returns false for every
     * message, so fpsFormat, which is null in that case, is never used.
     */
    private class DebugInfoHandler implements Handler.Callback {

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugInfoEnabled();
        private final TextView fpsText;
        private final TextView previewSizeText;
        private final TextView estimatedFpsText;
        private final TextView bitRateText;
        private final TextView cpuBenchmarkText;
        private final TextView gpuBenchmarkText;
        private final DecimalFormat fpsFormat;

        DebugInfoHandler() {
            fpsText = findView(R.id.cameraFpsTextView);
            previewSizeText = findView(R.id.previewSizeTextView);
            estimatedFpsText = findView(R.id.estimatedFpsTextView);
            bitRateText = findView(R.id.videoBitRateTextView);
            cpuBenchmarkText = findView(R.id.cpuBenchmarkTextView);
            gpuBenchmarkText = findView(R.id.gpuBenchmarkTextView);

            fpsFormat = debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message message) {
            if (!debugEnabled) {
                return false;
            }

            switch (message.what) {
                case 1: // FPS
                    // The FPS is formatted with one decimal and US symbols, e.g. 14.96 becomes
                    // "15.0".
                    fpsText.setText("FPS : " + fpsFormat.format(message.obj));
                    break;
                case 2: // Preview size
                    previewSizeText.setText("Preview Size : " + message.obj);
                    break;
                case 3: // Estimated FPS
                    estimatedFpsText.setText("Estimated FPS : " + fpsFormat.format(message.obj));
                    break;
                case 4: // Video bit rate
                    bitRateText.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5: // CPU benchmark
                    cpuBenchmarkText.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6: // GPU benchmark
                    gpuBenchmarkText.setText("GPU Benchmark : " + message.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }

    }

    /**
     * Attached to every effect result by the wrapped controller, but it does nothing on success or
     * failure.
     */
    private final class EffectCallback extends ResultCallback2<ApplyEffectCtrl.EffectTask> {

        private final Class<?> targetClass;

        EffectCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectTask effectState) {
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

    }

    /**
     * Shows one check panel in one of four states: 0 disabled with empty text, 1 not good, 2 ok
     * (activated), 3 good (selected and activated).
     */
    private class FacePanelHolder {

        View panel;
        TextView resultText;

        FacePanelHolder(int panelId, int resultTextId) {
            panel = findView(panelId);
            resultText = findView(resultTextId);
        }

        public void setState(int state) {
            if (panel == null || resultText == null) {
                return;
            }

            // The panel is enabled first, so states 1 to 3 leave it enabled and only state 0
            // disables it. Other values leave it enabled with the text unchanged.
            panel.setEnabled(true);
            if (state == 0) {
                panel.setEnabled(false);
                resultText.setText("");
            } else if (state == 1) {
                panel.setSelected(false);
                panel.setActivated(false);
                resultText.setText(R.string.skin_care_detect_result_not_good);
            } else if (state == 2) {
                panel.setSelected(false);
                panel.setActivated(true);
                resultText.setText(R.string.skin_care_detect_result_ok);
            } else if (state == 3) {
                panel.setSelected(true);
                panel.setActivated(true);
                resultText.setText(R.string.skin_care_detect_result_good);
            }
        }

    }

    /**
     * The host's exit action, called when back is pressed with no result showing.
     */
    interface BackListener {
        void onBack();
    }

}
