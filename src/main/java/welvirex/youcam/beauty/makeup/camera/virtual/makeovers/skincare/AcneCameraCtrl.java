/*
 * Runs a three-shot skin scan on top of the android.hardware.Camera preview. Each NV21 preview
 * frame is cropped to the view's aspect and fed to the makeup controller. Its skin-check callbacks
 * drive on-screen and spoken guidance and a countdown that captures a frame. The size of
 * capturedFrames (0, 1, 2) selects the step the code calls front, left and right. The third
 * capture closes the camera, asks a two-question survey and runs acne detection on a single-thread
 * scheduler. Once both finish, a detail page shows per-view scores, a tip panel and network-loaded
 * products, and the results can be saved to the diary. The camera starts only when screenOn,
 * surfaceReady and surfaceAvailable are all set, so the host must call onCreate, onResume, onPause
 * and onDestroy in lifecycle order; view work runs on the main thread and camera calls go through
 * CameraWorker.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.FilterGroup;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.debug.DebugTimer;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraController;
import com.pf.makeupcam.camera.FocusAreaController;
import com.pf.makeupcam.camera.CameraSoundPlayer;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.acne.AcneScore;
import com.pf.makeupcam.camera.acne.CaptureCallback;
import com.pf.makeupcam.camera.acne.CaptureFrame;
import com.pf.makeupcam.camera.acne.SkinCheckListener;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.size.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.AcneScoreEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneDiagnosticEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.LiveDemoConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.Value;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.GeaTipBubbleDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne.TutorialDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneCompareView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.AcneDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.Product;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.ProductMenuAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareBrandCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CloudBenchmark;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LowMemoryRestriction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;

import widget.BarrierView;
import widget.Resolution;
import widget.LoadingCircleView;
import widget.dialogs.AlertDialog;
import widget.utility.ProductSnapHelper;

public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, LiveCameraView, SkinCheckListener {

    /**
     * The filter group's onOutputSizeChanged writes this on the render thread, and capture() reads
     * it on the task executor, so it is volatile; capture() refuses to run until a positive output
     * size has been reported.
     */
    private volatile boolean previewReady;
    /**
     * Created in initCameraControls, enabled in onResume, and disabled in onPause and when a
     * countdown starts a capture; it must exist before onResume or takePicture touch it.
     */
    private OrientationEventListener orientationListener;
    /**
     * Filter group cached by applyOnPreview; while the camera view still holds this exact object,
     * the group is not rebuilt on the next camera start.
     */
    private FilterGroup cameraFilter;
    /**
     * Filled by setupPreviewSize. startCamera then reads its preview size for the preview
     * callback, so the estimate must exist before the callback is installed.
     */
    private LiveMakeupBenchmark.Result benchmarkResult;
    /**
     * True from onPause until onResume; while set, a passing skin check does not start a new
     * countdown.
     */
    private boolean paused;
    /**
     * Built in onCreate before initViews, because the focus controller created there receives it;
     * it also plays the countdown tick (sound 1) and shutter (sound 2).
     */
    private CameraSoundPlayer cameraHelper;

    private final Activity activity;
    private final GPUImageCameraView cameraView;
    private final ImageReadyListener listener;

    /**
     * Wraps the click listeners of the grade tip, the GEA score, the facing and back buttons and
     * the product back menu.
     */
    private final LifecycleUtils gestureGuard;

    /**
     * Runs the automatic capture countdown on a handler: start shows 3, 2, 1 at 666 ms steps, then
     * takes a picture, and cancel aborts it. At most one instance is held in countdownTimer;
     * onSkinCheck, cancelCountdown and onPause cancel it and set the field back to null.
     */
    class ShotAndCountdownTimer {
        /**
         * Bound to the looper of the thread that builds the timer; instances are created inside
         * the main-thread runnable in onSkinCheck, so ticks run on the UI thread.
         */
        private final Handler handler = new Handler();
        private CountdownTick countdownTick;
        private int remaining;

        /**
         * Fails the pending tick's future with the logging cancellation type and removes its
         * queued run. It clears the blur flag so isCameraReady turns false, and restores the
         * face-circle overlay unless the detail page is shown. With no tick pending, only the flag
         * and view resets apply.
         */
        public void cancel() {
            setBlurState(false);
            if (countdownTick != null) {
                countdownTick.result.setException(new Exception());
                handler.removeCallbacks(countdownTick);
                countdownTick = null;
            }

            countdownTextView.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
            faceCenterRegion.setVisibility(inDetailPage ? View.GONE : View.VISIBLE);
        }

        /**
         * Cancels any running tick first, so two calls never leave two chains posting themselves.
         * With second = 3 the tick shows 3, 2 and 1 and captures on its fourth run, about 2 s (3 ×
         * 666 ms) after start.
         */
        void start(int second) {
            cancel();
            remaining = second;
            countdownTick = new CountdownTick();
            countdownTick.startTick();
            // The face circle stays hidden during the countdown and comes back in cancel.
            faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Sets switchingCamera, which blocks orientation handling and canTakePicture until
         * startCamera clears it, and stops the orientation listener. It then runs captureAsync on
         * the task executor and mirrors its outcome in the returned future.
         */
        ListenableFuture<Void> takePicture() {
            switchingCamera.set(true);
            orientationListener.disable();

            final SettableFuture<Void> result = SettableFuture.create();
            CameraController.TASK_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    result.setFuture(AcneCameraCtrl.this.captureAsync());
                }
            });
            return result;
        }

        /**
         * Shows the number at a pixel size taken from a dimension resource, together with the
         * take-photo caption.
         */
        private void showCountdownText(CharSequence text, float textSize) {
            countdownTextView.setVisibility(View.VISIBLE);
            countdownTextView.setText(text);
            countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * One countdown chain: run posts itself again every 666 ms while counting, and its result
         * future follows the capture started at the end.
         */
        class CountdownTick implements Runnable {
            final SettableFuture<Void> result = SettableFuture.create();

            /**
             * Turns the blur flag on before the first run, because run keeps counting only while
             * isCameraReady, which returns that flag, is true.
             */
            public void startTick() {
                setBlurState(true);
                run();
            }

            /**
             * Clears the flag once the capture has been handed off, so skin checks show their
             * indicators again.
             */
            public void endTick() {
                setBlurState(false);
            }

            @Override
            public void run() {
                // Showing count down
                if (remaining > 0 && isCameraReady()) {
                    // Shows the current number, posts this same tick again 666 ms later, plays
                    // sound 1 when voice is enabled, then decrements. Example: remaining 3 shows
                    // 3, 2 and 1 on three runs and reaches the else branch on the fourth.
                    showCountdownText(String.valueOf(remaining), ResourceUtils.getDimension(remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp));
                    handler.postDelayed(this, 666);
                    if (voiceEnabled) {
                        cameraHelper.play(1);
                    }
                    remaining--;
                } else { // End of count down
                    // Also reached when the blur flag was cleared during the count; hints and
                    // caption are hidden before the capture starts.
                    hideTurnHints();
                    countdownTextView.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    // Links this tick's future to the capture; takePicture runs the work on the
                    // task executor, so this run returns at once.
                    result.setFuture(takePicture());
                    endTick();
                }
            }
        }

        /**
         * Cancellation type used to fail a tick's future; every construction writes an error log
         * entry.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.error("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * The live countdown or null; set back to null whenever a skin check fails, on pause and in
     * cancelCountdown.
     */
    private ShotAndCountdownTimer countdownTimer;

    /**
     * Process-wide flag: showPerformanceWarning sets it with getAndSet, so the low-performance
     * dialog is shown at most once per process.
     */
    private static final AtomicBoolean sWarningShown = new AtomicBoolean(false);
    /**
     * Process-wide one-shot: onFrameRate posts at most one warning request, even across several
     * controller instances.
     */
    private static boolean sWarningPending = true;

    /**
     * Main-looper handler whose callback is DebugInfoHandler. It receives the debug text messages
     * and also runs the UI work posted from camera and capture threads.
     */
    private final Handler uiHandler;
    private final LocationHelper locationHelper;
    /**
     * Runs open, close, startPreview and facing switches on the camera executor while holding this
     * controller weakly.
     */
    private final CameraWorker cameraWorker;
    /**
     * Anonymous CameraController: applyEffect adds a callback whose outcomes are ignored, and the
     * apply callable just calls apply and returns the effect.
     */
    private final CameraController effectManager;
    private final MakeoverScreen parentCtrl;

    private final View rootView;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    private TextView countdownTextView;
    private TextView takePhotoText;

    /**
     * Callback to the host; navigateBack invokes it to leave the camera page.
     */
    interface ImageReadyListener {
        void onImageReady();
    }

    /**
     * Instance field initializers (preference reads, atomic flags, executors) have already run
     * when this body starts, so the facingBack value set here is not overwritten by the field's
     * default.
     */
    AcneCameraCtrl(Activity activity, MakeoverScreen parentCtrl, View rootView, GPUImageCameraView cameraView, ImageReadyListener listener) {
        this.activity = activity;
        this.parentCtrl = parentCtrl;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;

        gestureGuard = new LifecycleUtils();

        // DebugInfoHandler looks up its text views from rootView while it is being built, so
        // rootView must be assigned before this line.
        uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());

        locationHelper = new LocationHelper(activity, null);
        cameraWorker = new CameraWorker(this);

        effectManager = new CameraController(cameraView, Globals.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect(Class<?> callbackClass, ApplyEffectCtrl.EffectTask effect) {
                return AsyncHelper.addCallback(super.applyEffect(callbackClass, effect), new ApplyEffectCallback(callbackClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectTask> createApplyCallable(final ApplyEffectCtrl.EffectTask effect) {
                return new Callable<ApplyEffectCtrl.EffectTask>() {
                    @Override
                    public ApplyEffectCtrl.EffectTask call() throws Exception {
                        effect.apply();
                        return effect;
                    }
                };
            }
        };

        // Initial facing comes from the launching intent's CAMERA_FACING_BACK extra, defaulting to
        // front; startCamera later replaces it with the facing of the camera that was actually
        // opened.
        facingBack = activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // Overrides the CENTER_INSIDE scale type passed to the controller with FIT_XY;
        // convertFrame crops each frame to the view's aspect ratio before it is rendered.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);

        // Debug overlay, skin-tone and detection settings come from the test config; a missing
        // detection config is passed on as null.
        effectManager.getMakeupCtrl().setDebugEnabled(TestConfigHelper.getInstance().isDebugInfoEnabled());
        effectManager.getMakeupCtrl().setSkinToneEnabled(TestConfigHelper.getInstance().isSkinToneEnabled());
        TestConfigHelper.DetectionConfig detectionConfig = TestConfigHelper.getInstance().getDetectionConfig();
        if (detectionConfig != null) {
            effectManager.getMakeupCtrl().setDetectionConfig(detectionConfig.getValue());
        } else {
            effectManager.getMakeupCtrl().setDetectionConfig(null);
        }
        effectManager.getMakeupCtrl().setSkinCareMode(true);

        // Effect parameters are rebuilt without the skin toner mode.
        effectManager.setEffectParams(effectManager.getEffectParams().without(BeautyMode.SKIN_TONER).build());

        // Face reshaper and eye enlarger intensities are set to 0 and applied to the live look.
        LiveLookManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        LiveLookManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        LiveLookManager.getInstance().apply();
    }

    /**
     * Frame folders for the turn-left and turn-right hint animations under the download root;
     * loadFrames reads them in file-name order.
     */
    private static final String leftDir = DownloadFolderHelper.getRootPath() + "/camera/left";
    private static final String rightDir = DownloadFolderHelper.getRootPath() + "/camera/right";

    /**
     * Moves each skin-check result to the main thread and turns it into indicator levels, a
     * guidance message (shown, and spoken on side steps) and the start or cancellation of the
     * countdown. A check passes only if face area quality is 3 and naked-eye quality is non-zero.
     * On the front step, frontal and lighting quality must also be non-zero. The rotation around Z
     * must then fall in the step's window.
     */
    @Override
    public void onSkinCheck(SkinCare.SkinCareCheckResult result, float faceRotateZ) {
        //this method is called in camera thread, cannot update UI
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                //stop check when rotate
                if (!landscapeWarning.get()) {
                    updateIndicators();

                    boolean checkPass = true;

                    // Frontal and lighting quality of 0 fail only the front step; area quality
                    // must be exactly 3 and naked-eye quality non-zero on every step.
                    if ((result.m_face_frontal_quality == 0 && !isLeftStep() && !isRightStep()) ||
                            result.m_face_area_quality != 3 ||
                            (result.m_lighting_quality == 0 && !isLeftStep() && !isRightStep()) ||
                            result.m_naked_eye_quality == 0) {
                        checkPass = false;
                    }
                    // Rotation window per step: the front step needs -10 < z < 10. The right step
                    // needs z > 20 on the front camera or z < -20 on the back camera, and the left
                    // step the mirror of that. Example: front camera, right step, z = 25 passes
                    // and z = 15 fails.
                    if (isFrontStep()) {
                        if (checkPass) { //face to camera
                            checkPass = faceRotateZ < 10 && faceRotateZ > -10;
                        }
                    } else if (isRightStep()) {
                        if (checkPass)
                            checkPass = facingBack ? faceRotateZ < -20 : faceRotateZ > 20;
                    } else if (isLeftStep()) {
                        if (checkPass)
                            checkPass = facingBack ? faceRotateZ > 20 : faceRotateZ < -20;
                    }

                    // message goes on screen and message1 is spoken; the front step never fills
                    // message1, and speak ignores empty text, so only side steps are voiced here.
                    String message = "";
                    String message1 = "";
                    // Later checks overwrite earlier ones: a lighting warning beats a frontal
                    // warning, which beats the distance and circle messages. Area quality 3 leaves
                    // the message empty.
                    if (isFrontStep()) {//face to camera
                        if (!result.m_is_face_detected) {
                            message = getText(R.string.skin_care_keep_your_face_inside_the_circle);
                        } else if (result.m_face_area_quality == 1) {
                            message = getText(R.string.skin_care_too_far_away);
                        } else if (result.m_face_area_quality == 2) {
                            message = getText(R.string.skin_care_keep_your_face_inside_the_circle);
                        }

                        if (result.m_face_frontal_quality == 1) {
                            message = getText(R.string.skin_care_frontal_face_warning);
                        }

                        if (result.m_lighting_quality == 1) {
                            message = getText(R.string.skin_care_light_warning);
                        }

                    } else if (isRightStep() || isLeftStep()) {
                        // Side steps report only a missing face, distance, or a failed rotation
                        // window; lighting and frontal quality are not reported there.
                        if (!result.m_is_face_detected) {
                            message = getText(R.string.skin_care_keep_your_face_inside_the_circle);
                            message1 = getText(R.string.acne_your_face_cannot_be_detected);
                        } else if (result.m_face_area_quality == 1) {
                            message = getText(R.string.skin_care_too_far_away);
                            message1 = getText(R.string.acne_please_come_closer);
                        } else if (!checkPass) {
                            if (isLeftStep()) {
                                message = getText(R.string.turn_left_and_hold_still);
                                message1 = getText(R.string.turn_left_and_hold_still);
                            } else {
                                message = getText(R.string.turn_right_and_hold_still);
                                message1 = getText(R.string.turn_right_and_hold_still);
                            }
                        }
                    }

                    // Any failed check stops a running countdown, so the pose has to hold through
                    // every tick.
                    if (!checkPass && countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    // A new 3-second countdown starts only when there is no warning and no running
                    // timer, the screen is resumed, the camera page is shown, fewer than three
                    // frames are captured and the check passed.
                    if (TextUtils.isEmpty(message) && countdownTimer == null
                            && !paused && !inDetailPage && capturedFrames.size() < 3 && checkPass) {
                        countdownTimer = new ShotAndCountdownTimer();

                        countdownTimer.start(3);
                    }

                    // speak skips empty text and repeats of the last spoken text, so holding the
                    // same wrong pose does not replay the prompt.
                    speak(message1);

                    faceCenterWarningText.setText(message);
                } else { //rotate case
                    // In landscape, checks are ignored and the indicators are blanked; the
                    // landscape text set by the orientation listener stays on screen.
                    resetDetectIndicators();
                }
            }

            private String getText(int resId) {
                return Globals.getInstance().getString(resId);
            }

            // Indicators are hidden on side steps and while a countdown runs, since isCameraReady
            // reports the blur flag.
            private void updateIndicators() {
                if (isRightStep() || isLeftStep() || isCameraReady()) {
                    setDetectIndicatorsVisible(false);
                } else {
                    setDetectIndicatorsVisible(true);
                    boolean noFaceFind;
                    int lightingLevel;
                    int frontalLevel;

                    // Lighting quality 2 and 3 keep their value as the level, any other non-zero
                    // value becomes level 1, and 0 means no face.
                    int lightingQuality = result.m_lighting_quality;
                    if (lightingQuality != 0) {
                        noFaceFind = false;
                        switch (lightingQuality) {
                            case 2:
                                lightingLevel = 2;
                                break;
                            case 3:
                                lightingLevel = 3;
                                break;
                            default:
                                lightingLevel = 1;
                                break;
                        }
                    } else {
                        noFaceFind = true;
                        lightingLevel = 0;
                    }

                    // Frontal quality 2 gives level 3, other non-zero values level 1; area quality
                    // 3 gives level 3, anything else level 1. If lighting or frontal quality is 0,
                    // all three indicators drop to level 0. Example: lighting 2, frontal 2, area 1
                    // gives levels 2, 3 and 1.
                    int frontalQuality = result.m_face_frontal_quality;
                    if (frontalQuality != 0) {
                        frontalLevel = frontalQuality != 2 ? 1 : 3;
                    } else {
                        noFaceFind = true;
                        frontalLevel = 0;
                    }

                    int areaLevel = result.m_face_area_quality == 3 ? 3 : 1;

                    lightingDetect.setLevel(noFaceFind ? 0 : lightingLevel);
                    faceDetect.setLevel(noFaceFind ? 0 : frontalLevel);
                    faceCircleDetect.setLevel(noFaceFind ? 0 : areaLevel);
                }
            }
        });
    }

    /**
     * The step comes only from the number of captures: 0 is front, 1 left and 2 right; a third
     * capture ends the scan.
     */
    private boolean isFrontStep() {
        return capturedFrames.isEmpty();
    }

    private boolean isLeftStep() {
        return capturedFrames.size() == 1;
    }

    private boolean isRightStep() {
        return capturedFrames.size() == 2;
    }

    /**
     * TextToSpeech init callback: sets pitch and rate to 1.0 and the locale from DateUtils2. An
     * unsupported language is only logged, and speak still calls the engine afterwards.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1.0f);
            tts.setSpeechRate(1.0f);
            int result = tts.setLanguage(DateUtils2.getLocale());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.error("TTS", "This Language is not supported");
            }

        } else {
            Log.error("TTS", "Initilization Failed!");
        }
    }

    /**
     * Generic lookup of a view id under rootView; the cast is unchecked, so the requested type
     * must match the layout.
     */
    private <V extends View> V showFaceMessage(int message) {
        return (V) rootView.findViewById(message);
    }

    /**
     * Back from the detail page returns to the camera with a fresh stopwatch. Back from the camera
     * page hands control to the host through the listener and leaves camera mode. With no
     * listener, back on the camera page has no effect.
     */
    private void navigateBack() {
        if (inDetailPage) {
            restartStopwatch();
            leaveDetailPage();
            YMKAcneCamEvent.create("show").send();
            YMKAcneDiagnosticEvent.create("back").send();
        } else {
            if (listener != null) {
                YMKAcneCamEvent.create("back").send();
                listener.onImageReady();
                YMKAcneCamEvent.setInCamera(false);
            }
        }
    }

    /**
     * Order matters here. The sound player must exist before initViews builds the focus controller
     * from it. initViews must run before initCameraControls wires the buttons. The focus
     * controller is passed to the makeup controller only after initViews has created it.
     */
    public void onCreate() {
        Log.debug("AcneCameraCtrl", "Create");

        display = activity.getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation() / 90;
        cameraHelper = new CameraSoundPlayer(activity);

        // Engine setup is asynchronous; onInit sets pitch, rate and language once the engine
        // reports back.
        tts = new TextToSpeech(activity, this);

        // Refreshes the one-week diary data for skin care and for acne.
        SkinCareDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.refresh(SkinCareDaily.Period.TITLE_1W, true);

        initViews();

        initCameraControls();

        registerScreenReceiver();

        brandCenter = new SkinCareBrandCenter();
        brandCenter.observe().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), MainScheduler.ERROR_CONSUMER);
        // Registers the brand center under a key made unique by a static counter, e.g.
        // SkinCareBrandCenter1 and then SkinCareBrandCenter2; the same key is passed to the diary
        // screen.
        SkinCareBrandCenter.register(brandCenterKey = ("SkinCareBrandCenter" + ++brandCenterCount), brandCenter);

        initQuickLaunch();

        DeviceFeatures.init(activity);

        Log.debug("AcneCameraCtrl", "setIntentFromCamera to false");
        // Clears the status manager's dirty and locked flags and its selected SKU list.
        StatusManager.getInstance().setDirty(false);
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setSelectedSkus(Collections.emptyList());

        effectManager.getMakeupCtrl().setFocusAreaController(focusHelper);

        // Analysis features stay off while the first-run tutorial is open and are switched on when
        // it is dismissed.
        showTutorialIfNeeded();

        // The swipe view's touch listener forwards events to this detector, which handles flings
        // on the detail page.
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    /**
     * On first run it hides features, shows the tutorial, and on dismissal enables features and
     * saves the preference so the tutorial is skipped later. speak also checks that preference, so
     * prompts stay silent until then.
     */
    private void showTutorialIfNeeded() {
        if (!PreferenceHelper.isSkinCareTutorialShown()) {
            setFeaturesShown(false);
            final TutorialDialog tutorialDialog = new TutorialDialog(activity);
            tutorialDialog.show();
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setFeaturesShown(true);
                    PreferenceHelper.setSkinCareTutorialShown(true);
                }
            });
        } else {
            setFeaturesShown(true);
        }
    }

    /**
     * Two paths. On the camera page it resets the countdown, sets the screen flags and opens the
     * camera if a surface already exists. On the detail page it only marks returnToCamera and
     * re-enters the detail view, so a later leaveDetailPage depends on the surface callbacks
     * instead of reopenCamera.
     */
    public void onResume() {
        Log.debug("AcneCameraCtrl", "Resume");

        paused = false;

        LiveMakeupCtrl.setCaptureLocked(false);
        // surfaceReady is one of the three flags that startCamera and surfaceCreated require;
        // onPause clears it.
        surfaceReady.set(true);
        if (!inDetailPage) {
            cancelCountdown();

            speak(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarningText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));

            // On a device with one camera, the facing button becomes invisible but keeps its
            // layout space.
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);

            // If the surface already exists the camera opens now. Otherwise the preview is hidden
            // and opening waits for surfaceCreated, which needs the screenOn and surfaceReady
            // flags set above.
            if (surfaceAvailable.get()) {
                // All the necessary status are already set up, start the camera now
                cameraWorker.open();
            } else {
                setPreviewVisible(false);
                cameraView.setVisibility(View.INVISIBLE);
                cameraView.setVisibility(View.VISIBLE);
            }

            // Repeats the prompt after the camera path; speak drops it when it equals the last
            // spoken text.
            speak(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceCenterWarningText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));

            // Orientation events feed the landscape warning; onPause disables the listener again.
            orientationListener.enable();

            // The elapsed timer measures time on the page and supplies the stay time of diagnostic
            // events; it is created once and resumed on later visits.
            if (audioFocusHelper == null)
                audioFocusHelper = new ElapsedTimer();
            else
                audioFocusHelper.start();

            YMKAcneCamEvent.create("show").send();
        } else {
            // Tells leaveDetailPage to rely on the surface callbacks instead of calling
            // reopenCamera.
            returnToCamera = true;
            enterDetailPage();
            YMKAcneDiagnosticEvent.create("show").stayTime(sessionStartMillis).send();
            logProductShown();
        }
        effectManager.getMakeupCtrl().resume();

        // Location updates run only when quick launch is enabled.
        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }
    }

    /**
     * Stops the inputs first (orientation, the pending skin-check install, the skin-check
     * listener) so no check posts UI work after pause. It then queues the camera close and clears
     * all three start flags, so any later open waits for onResume and a surface.
     */
    public void onPause() {
        Log.debug("AcneCameraCtrl", "Pause");
        locationHelper.setEnabled(false);
        orientationListener.disable();
        uiHandler.removeCallbacks(rotateCheckRunnable);
        effectManager.getMakeupCtrl().setSkinCheckListener((SkinCheckListener) null);

        cameraWorker.close();

        screenOn.set(false);
        surfaceReady.set(false);
        surfaceAvailable.set(false);

        setPreviewVisible(false);

        effectManager.getMakeupCtrl().reset();
        effectManager.getMakeupCtrl().pause();
        // Drops the pending first-frame wait; setupCameraParameters subscribes again on the next
        // start.
        frameSubscription.dispose();
        if (audioFocusHelper != null) {
            audioFocusHelper.pause();
        }
        paused = true;

        // A queued tick must not fire a capture on a paused screen.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // The shown-id lists are cleared, so product impressions are logged again on the next
        // visit.
        productShownIds.clear();
        routineShownIds.clear();
    }

    /**
     * Shuts down the single thread behind rxScheduler, so no detection can run afterwards. It
     * unregisters the receiver registered in onCreate and releases the sound player, makeup
     * controller, speech engine and the tip layout listener.
     */
    public void onDestroy() {
        Log.debug("AcneCameraCtrl", "Destroy");
        cameraExecutor.shutdown();
        AccountManager.removeCallback(accountListener);
        activity.unregisterReceiver(screenReceiver);
        cameraHelper.release();
        effectManager.getMakeupCtrl().release();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
    }

    /**
     * Always consumes back: an open compare overlay closes first, otherwise navigateBack chooses
     * between the detail page and the host.
     */
    public boolean onBackPressed() {
        if (compareShown) {
            hideCompare();
        } else {
            navigateBack();
        }
        return true;
    }

    /**
     * A new intent while results are shown returns to the camera page.
     */
    public void onNewIntent(Intent result) {
        if (inDetailPage) {
            leaveDetailPage();
        }
    }

    /**
     * Opens the camera only when the screen is on, onResume has run and the detail page is not
     * shown; in any other case surfaceAvailable stays false.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceCreated");
        if (screenOn.get() && surfaceReady.get() && !inDetailPage) {
            surfaceAvailable.set(true);
            cameraWorker.open();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("AcneCameraCtrl", "surfaceChanged");
    }

    /**
     * Marks the surface gone, queues the camera close and hides the preview.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceDestroyed");
        surfaceAvailable.set(false);
        cameraWorker.close();
        setPreviewVisible(false);
    }

    private void setPreviewVisible(boolean show) {
        cameraView.setAlpha(show ? 1 : 0);
    }

    /**
     * Returning true keeps the swipe view receiving the rest of each gesture after ACTION_DOWN,
     * which the detector needs to see a fling.
     */
    private boolean onSwipeTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        return true;
    }

    private View switchPrevious;
    private View switchNext;

    private View backMenu;
    private View bottomLeftContainer;
    private View saveTodiary;

    private ImageView detailImage;
    private AcneCompareView compareView;

    /**
     * True while the results page is shown; it gates surfaceCreated, countdown start, back
     * handling and product loading.
     */
    private boolean inDetailPage;
    /**
     * Stay time in ms read from the elapsed timer when detection succeeds; onResume's diagnostic
     * event reuses it, and leaving the detail page resets it.
     */
    private long sessionStartMillis;
    private View swipeView;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View compareButton;
    private FocusAreaView focusAreaView;
    private FocusAreaController focusHelper;
    private TextView faceCenterWarningText;
    private GestureDetector gestureDetector;

    /**
     * Indicators for lighting, frontal pose and face-in-circle; updateIndicators sets their
     * levels, 0 to 3.
     */
    private DetectIndicator lightingDetect;
    private DetectIndicator faceDetect;
    private DetectIndicator faceCircleDetect;

    private View faceCenterRegion;
    private View takePhotoAutoText;

    private BarrierView barrierView;

    /**
     * Indexed by AcneDaily.Score ordinals and filled in scoreViewIds order, so both must list the
     * scores in the same order.
     */
    private final AcneDaily.ScoreView[] acneScores = new AcneDaily.ScoreView[4];

    /**
     * Looks up and wires every view. The fields set here are used by almost every other method, so
     * this must run in onCreate before initCameraControls and before any camera callback.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        focusAreaView = showFaceMessage(R.id.focusAreaView);

        cameraFacingButton = showFaceMessage(R.id.cameraFacingButton);
        cameraBackButton = showFaceMessage(R.id.cameraBackButton);

        compareButton = showFaceMessage(R.id.compareButton);

        // Uses cameraHelper, which is why onCreate creates the sound player before calling this
        // method.
        focusHelper = new FocusAreaController(cameraHelper, focusAreaView);
        faceCenterWarningText = showFaceMessage(R.id.faceCenterWaringText);

        lightingDetect = new DetectIndicator(R.id.detectLightingPanel, R.id.detectLighting);
        faceDetect = new DetectIndicator(R.id.detectFacePanel, R.id.detectFace);
        faceCircleDetect = new DetectIndicator(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);

        detailImage = showFaceMessage(R.id.detail_image);
        compareView = showFaceMessage(R.id.compareView);

        swipeView = showFaceMessage(R.id.swipeView);
        swipeView.setOnTouchListener((v, event) -> AcneCameraCtrl.this.onSwipeTouch(v, event));

        // Debug text views appear only when the test config enables debug info.
        if (TestConfigHelper.getInstance().isDebugInfoEnabled()) {
            showFaceMessage(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

        analyzingView = showFaceMessage(R.id.analyzingView);
        loadingView = showFaceMessage(R.id.loadingView);
        loadingCircle = showFaceMessage(R.id.loadingCircle);
        backgroundPhoto = showFaceMessage(R.id.backgroundPhoto);

        barrierView = showFaceMessage(R.id.barrier_view);
        // The barrier swallows every touch, because onBarrierTouch returns true.
        barrierView.setOnBarrierTouchListener((v, event, last) -> AcneCameraCtrl.onBarrierTouch(v, event, last));

        faceCenterRegion = showFaceMessage(R.id.faceCenterRegion);
        takePhotoAutoText = showFaceMessage(R.id.takePhotoAutoText);

        scorePanel = showFaceMessage(R.id.scorePanel);
        gradeTextSample = showFaceMessage(R.id.gradeTextSample);
        // The sample holds the longest of the four labels; after its first layout, its text size
        // is copied to all score views, so all four use the size computed for the longest label.
        setGradeText(gradeTextSample);
        gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on the first call, so the size is copied once.
                gradeTextSample.removeOnLayoutChangeListener(this);
                float textSize = gradeTextSample.getTextSize();
                for (AcneDaily.ScoreView score : acneScores) {
                    score.setTextSize(textSize);
                }
            }
        });

        // Index 0 is created with the flag set, matching GEA as the first id in scoreViewIds.
        for (int i = 0; i < acneScores.length; ++i)
            acneScores[i] = new AcneDaily.ScoreView(showFaceMessage(scoreViewIds[i]), i == 0);

        // Tapping the GEA score or the grade tip opens the same bubble.
        acneScores[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(gestureGuard.wrap(gradeTipClick));

        initTipPanel();

        switchPrevious = showFaceMessage(R.id.switchPrevious);
        switchNext = showFaceMessage(R.id.switchNext);

        switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });

        switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        saveTodiary = showFaceMessage(R.id.saveTodiary);
        saveTodiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once saved, the button opens the diary instead of writing a second record.
                if (diarySaved) {
                    ActivityLauncher.openSkinCareDaily(activity, false, SkinCareDaily.Score.ALL, facingBack, brandCenterKey, true);
                } else {
                    YMKAcneDiagnosticEvent.create("save_to_diary").send();
                    saveToDiary(false);
                }
            }
        });

        turnLeftArrow = showFaceMessage(R.id.turnLeftArrow);
        turnRightArrow = showFaceMessage(R.id.turnRightArrow);
        turnLeftAnimation = showFaceMessage(R.id.turnLeftAnimation);
        turnRightAnimation = showFaceMessage(R.id.turnRightAnimation);
        countdownTextView = showFaceMessage(R.id.countdownTextView);
        takePhotoText = showFaceMessage(R.id.takePhotoText);
        compareDisclaimerText = showFaceMessage(R.id.compareDisclaimerText);
    }

    /**
     * Picks the longest of the four localized labels by character count; on a tie the earlier
     * label is kept. Example: lengths 9, 13, 16 and 21 select the fourth label.
     */
    public static void setGradeText(TextView textView) {
        String maxText = AppContext.getContext().getString(R.string.gea_grade);
        String other1 = AppContext.getContext().getString(R.string.pimples_found);
        String other2 = AppContext.getContext().getString(R.string.blackheads_found);
        String other3 = AppContext.getContext().getString(R.string.pigmented_marks_found);

        if (maxText.length() < other1.length())
            maxText = other1;

        if (maxText.length() < other2.length())
            maxText = other2;

        if (maxText.length() < other3.length())
            maxText = other3;

        textView.setText(maxText);
    }

    /**
     * Steps back through resultFrames and clamps at 0; the switch buttons are refreshed either
     * way.
     */
    private void showPrevious() {
        resultIndex--;

        if (resultIndex >= 0) {
            updateScores();
            updateDetailImages();
        } else
            resultIndex = 0;

        updateSwitchButtons();
    }

    /**
     * Steps forward and clamps at the last index, so with three frames the index stays in 0..2.
     */
    private void showNext() {
        resultIndex++;

        if (resultIndex < resultFrames.size()) {
            updateScores();
            updateDetailImages();
        } else
            resultIndex = resultFrames.size() - 1;

        updateSwitchButtons();
    }

    /**
     * The detail image and the compare view show the selected frame; the compare view pairs its
     * original with the analysed result.
     */
    private void updateDetailImages() {
        detailImage.setImageBitmap(resultFrames.get(resultIndex).getResultImage());
        compareView.setBeforeImage(resultFrames.get(resultIndex).getOriginal());
        compareView.setAfterImage(resultFrames.get(resultIndex).getResultImage());
    }

    private View gradeTip;

    /**
     * Wires the collapsible tip panel. A tap toggles it, an upward fling expands it only when
     * products exist, and a downward fling or a tap on the background collapses it. The product
     * title and panel consume touches so they do not reach the views below.
     */
    private void initTipPanel() {
        gradeTip = showFaceMessage(R.id.gradeTip);
        gradeTip.setOnClickListener(gestureGuard.wrap(gradeTipClick));

        acneTipPanel = showFaceMessage(R.id.acneTipPanel);
        acneTipPanel.setOnTouchListener(tipTouchListener);
        tipGestureDetector = new GestureDetector(acneTipPanel.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tipExpanded)
                    collapseTip();
                else
                    expandTip();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!tipExpanded && velocityY < 0 && !CollectionUtils.isEmpty(products)) {
                    expandTip();
                } else if (tipExpanded && velocityY > 0) {
                    collapseTip();
                }
                return true;
            }
        });

        tipShortDescription = acneTipPanel.findViewById(R.id.tipShortDescription);
        tipDescription = acneTipPanel.findViewById(R.id.tipDescription);
        // Expanding does not animate directly: making the description visible causes a layout, and
        // tipLayoutListener then animates to an offset based on its height.
        tipDescription.addOnLayoutChangeListener(tipLayoutListener);
        tipBackground = showFaceMessage(R.id.tipBackground);
        tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseTip();
            }
        });

        productTitle = showFaceMessage(R.id.productTitle);
        productTitle.setOnTouchListener(consumeTouch);

        productPanel = showFaceMessage(R.id.productPanel);
        productPanel.setOnTouchListener(consumeTouch);
        productGridView = showFaceMessage(R.id.productGridView);
        brandIcon = productPanel.findViewById(R.id.brandIcon);
        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(gestureGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeProductDetail();
            }
        }));

        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);
        // Styles the brand border and hides the brand indicator.
        bottomLeftContainer.findViewById(R.id.brandBorder).setBackgroundResource(R.drawable.unit_skincare_acne_border);
        bottomLeftContainer.findViewById(R.id.brandIndicator).setVisibility(View.GONE);
    }

    /**
     * Registers this controller as the surface callback, sets up the facing and back buttons, and
     * builds the orientation listener used for the landscape warning.
     */
    private void initCameraControls() {
        YMKAcneCamEvent.setInCamera(true);

        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);

        cameraFacingButton.setOnClickListener(gestureGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons act only when LiveMakeupCtrl.checkReady allows; the facing switch
                // disables them until the next camera start enables them again.
                if (LiveMakeupCtrl.checkReady(false, true)) {
                    setCameraButtonsEnabled(false);
                    cameraWorker.switchFacing();
                    if (isLeftStep() || isRightStep()) {
                        // facingBack still holds the old value here because the switch runs later
                        // on the camera executor, so back = (isLeftStep != old facing). Example:
                        // left step on the front camera gives true, the value showTurnLeft would
                        // pass once facingBack becomes true.
                        boolean back = isLeftStep() == facingBack ? false : true;
                        showTurnHint(back);
                    }
                    YMKAcneCamEvent.create("change_camera").send();
                }
            }
        }));

        cameraBackButton.setOnClickListener(gestureGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.checkReady(false, true)) {
                    navigateBack();
                }
            }
        }));

        orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignores events while no camera is open, when the orientation is unknown (-1) or
                // while switchingCamera is set by a capture or facing switch.
                if (camera == null || orientation == -1 || switchingCamera.get()) {
                    return;
                }

                // Rounds to the nearest quarter turn: 300° gives (345 % 360) / 90 = 3, and 350°
                // gives 395 % 360 = 35, / 90 = 0. Quarters 1 and 3 count as landscape.
                int newDisplayRotation = (orientation + 45) % 360 / 90;
                if (newDisplayRotation == displayRotation) {
                    return;
                }

                displayRotation = newDisplayRotation;

                boolean isLandscape = displayRotation == 1 || displayRotation == 3;
                // Only a change between portrait and landscape gets past here; turning back to
                // portrait clears the flag, and the next skin check replaces the text.
                if (isLandscape == landscapeWarning.get()) {
                    return;
                }

                landscapeWarning.set(isLandscape);
                if (isLandscape) {
                    speak(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                    faceCenterWarningText.setText(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                }
            }
        };
    }

    /**
     * Writes the three captures and a record under today's date key. Each capture's original,
     * result and thumbnail go to paths from AcneDaily: index 0 to the front paths, index 1 to the
     * right paths, index 2 to the left paths. The busy indicator closes on done or error; on done
     * the diary screen opens.
     */
    private void saveToDiary(final boolean showDialog) {
        final Date date = new Date();
        final String dateKey = AcneDaily.getDateKey(date);

        final String frontOriImg = AcneDaily.getFrontOriginalPath(dateKey);
        final String frontThumb = AcneDaily.getFrontThumbnailPath(dateKey);
        final String frontResult = AcneDaily.getFrontResultPath(dateKey);
        final String leftOriImg = AcneDaily.getLeftOriginalPath(dateKey);
        final String leftThumb = AcneDaily.getLeftThumbnailPath(dateKey);
        final String leftResult = AcneDaily.getLeftResultPath(dateKey);
        final String rightOriImg = AcneDaily.getRightOriginalPath(dateKey);
        final String rightThumb = AcneDaily.getRightThumbnailPath(dateKey);
        final String rightResult = AcneDaily.getRightResultPath(dateKey);

        final BusySession busy = parentCtrl.showBusy(500L, 0);

        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) throws TaskError {
                // Short-circuits: once one photo returns false, the later photos and the record
                // are skipped, and run still returns normally.
                if (saveAcnePhoto(capturedFrames.get(0), frontOriImg, frontThumb, frontResult) && saveAcnePhoto(capturedFrames.get(1), rightOriImg, rightThumb, rightResult) && saveAcnePhoto(capturedFrames.get(2), leftOriImg, leftThumb, leftResult)) {
                    saveRecord();
                }
                return null;
            }

            // Returns false if a parent folder cannot be created or the thumbnail step throws; in
            // the thumbnail case the original just written is deleted. The thumbnail is cut from
            // the original around the first detected face and recycled in finally.
            private boolean saveAcnePhoto(CaptureFrame capturedFrame, String oriImgPath, String thumbnailPath, String resultPath) {
                File oriImgFile = new File(oriImgPath);

                if (!oriImgFile.getParentFile().exists()) {
                    if (!oriImgFile.getParentFile().mkdirs()) {
                        return false;
                    }
                }

                Bitmaps.Saver.DEFAULT.save(capturedFrame.getOriginal(), oriImgFile);

                File resultFile = new File(resultPath);
                if (!resultFile.getParentFile().exists()) {
                    if (!resultFile.getParentFile().mkdirs()) {
                        return false;
                    }
                }
                Bitmaps.Saver.DEFAULT.save(capturedFrame.getResultImage(), resultFile);


                Bitmap thumb = null;
                try {
                    thumb = AcneDaily.createThumbnail(capturedFrame.getOriginal(), capturedFrame.getFaces().get(0));

                    File thumbnailFile = new File(thumbnailPath);
                    Bitmaps.Saver.DEFAULT.save(thumb, thumbnailFile);
                } catch (Exception e) {
                    oriImgFile.delete();

                    Log.error("AcneCameraCtrl", "createThumbnail exception", e);
                    return false;
                } finally {
                    if (thumb != null)
                        thumb.recycle();
                }

                return true;
            }

            // Stores the lower-cased device make and model, the survey answers and per-view
            // counts. The GEA grade is the rounded mean of all captures, e.g. 1, 2 and 2 give
            // round(5 / 3 = 1.67) = 2. The same numbers are sent in an AcneScoreEvent.
            private void saveRecord() {
                AcneDaily.AcneRecord acneRecord = new AcneDaily.AcneRecord();
                acneRecord.date = date;
                acneRecord.time = date;
                acneRecord.deviceInfo = new AcneDaily.DeviceInfo();
                acneRecord.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                acneRecord.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                acneRecord.doctor = isDoctor;
                acneRecord.tight = isTight;
                int totalGea = 0;

                for (int i = 0; i < capturedFrames.size(); i++){
                    CaptureFrame captureFrame = capturedFrames.get(i);
                    AcneScore g = captureFrame.getScore();
                    totalGea += g.getGea();
                    // Index 0 fills the front fields, 1 the right fields and 2 the left fields,
                    // matching the file paths used above.
                    switch (i) {
                        case 0:
                            acneRecord.frontFacePimple = g.getPimples();
                            acneRecord.frontFaceBlackhead = g.getBlackheads();
                            acneRecord.frontFacePigmentedMark = g.getPigmentedMarks();
                            break;
                        case 1:
                            acneRecord.rightFacePimple = g.getPimples();
                            acneRecord.rightFaceBlackhead = g.getBlackheads();
                            acneRecord.rightFacePigmentedMark = g.getPigmentedMarks();
                            break;
                        case 2:
                            acneRecord.leftFacePimple = g.getPimples();
                            acneRecord.leftFaceBlackhead = g.getBlackheads();
                            acneRecord.leftFacePigmentedMark = g.getPigmentedMarks();
                            break;
                    }
                }

                acneRecord.geaGrade = Math.round(totalGea / (float) capturedFrames.size());

                acneRecord.leftFaceOriImg = leftOriImg;
                acneRecord.leftFaceThumbnail = leftThumb;
                acneRecord.leftFaceResultImg = leftResult;
                acneRecord.frontFaceOriImg = frontOriImg;
                acneRecord.frontFaceThumbnail = frontThumb;
                acneRecord.frontFaceResultImg = frontResult;
                acneRecord.rightFaceOriImg = rightOriImg;
                acneRecord.rightFaceThumbnail = rightThumb;
                acneRecord.rightFaceResultImg = rightResult;

                AcneDaily.addRecord(acneRecord);

                new AcneScoreEvent(acneRecord.geaGrade,
                        acneRecord.leftFacePimple, acneRecord.leftFaceBlackhead, acneRecord.leftFacePigmentedMark,
                        acneRecord.frontFacePimple, acneRecord.frontFaceBlackhead, acneRecord.frontFacePigmentedMark,
                        acneRecord.rightFacePimple, acneRecord.rightFaceBlackhead, acneRecord.rightFacePigmentedMark).send();

            }
        }.execute(null).then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(Void param) {
                // This saveRecord is the callback's own helper and only closes the busy session.
                saveRecord();
                // diarySaved switches the save button to opening the diary.
                diarySaved = true;
                ActivityLauncher.openSkinCareDaily(activity, showDialog, SkinCareDaily.Score.ALL, facingBack, brandCenterKey, true);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                saveRecord();
            }

            private void saveRecord() {
                busy.close();
            }
        });
    }

    /**
     * Screen on and off keep screenOn up to date; the camera-button action is received as well.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, filter);
    }

    /**
     * The flag read here enables location updates in onResume.
     */
    private void initQuickLaunch() {
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        initBenchmark();
    }

    /**
     * With camera permission and no benchmark yet, uses the cloud benchmark for this device. The
     * reported resolution's pixel count and GPU fps estimate a level for the front (1) and back
     * (0) camera, which are stored with the size before the benchmark is marked done. Without a
     * cloud result nothing is stored and the next start tries again; otherwise only the low-spec
     * flag is set up.
     */
    private void initBenchmark() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone() && PermissionRequest.hasPermission(activity, Manifest.permission.CAMERA)) {
            CloudBenchmark.BenchmarkResult result = CloudBenchmark.getResult();
            if (result != null) {
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setCloudBenchmark(result.source);
                CloudBenchmark.DeviceModel benchmark = result.model;
                Resolution size = new Resolution(benchmark.res_width, benchmark.res_height);
                float resolution = size.getWidth() * size.getHeight();
                LiveMakeupBenchmark.Result frontBenchmarkInfo = DeviceFeatures.estimateBenchmark(1, benchmark.fps, resolution);
                LiveMakeupBenchmark.Result backBenchmarkInfo = DeviceFeatures.estimateBenchmark(0, benchmark.fps, resolution);
                applyBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setSize(size)
                        .setCpuFps(benchmark.cpu_fps)
                        .setGpuFps(benchmark.fps)
                        .setFrontCameraSetting(DeviceFeatures.getScore(frontBenchmarkInfo))
                        .setBackCameraSetting(DeviceFeatures.getScore(backBenchmarkInfo))
                        .build());
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkSize(size);
                QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmarkDone();
            }
        } else {
            CameraFeatureFlags.initLowSpecFlag();
        }
    }

    /**
     * Runs on the task executor. It fails at once when no camera is open or
     * LiveMakeupCtrl.checkReady refuses; otherwise it disables the buttons on the UI thread and
     * hands off to captureOnExecutor.
     */
    private ListenableFuture<Void> captureAsync() {
        if (camera != null) {
            if (LiveMakeupCtrl.checkReady(false, true)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCameraButtonsEnabled(false);
                    }
                });
                return captureOnExecutor();
            }
        }

        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    /**
     * The flag sets both enabled and clickable on the back and facing buttons.
     */
    private void setCameraButtonsEnabled(boolean visible) {
        ViewGroupUtils group = ViewGroupUtils.of(cameraBackButton, cameraFacingButton);
        // Disabling also makes the buttons non-clickable; enabling makes them clickable again.
        if (!visible) {
            group.setClickable(false);
        }

        group.setEnabled(visible).setClickable(visible);
    }

    /**
     * Stops and restarts the camera on the calling thread; both calls are synchronized on this
     * controller. Preview and buttons are hidden first, and setupCameraParameters enables the
     * buttons again after a successful start.
     */
    private void reopenCamera() {
        Log.debug("AcneCameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
                setCameraButtonsEnabled(false);
            }
        });

        stopCamera();
        if (effectManager.getMakeupCtrl() != null)
            effectManager.getMakeupCtrl().reset();
        startCamera();
    }

    /**
     * Runs on the camera executor. It stops the current camera and resets the makeup controller,
     * then posts the facing flip and a new open through Globals.post, so the next startCamera
     * looks for the other facing.
     */
    private void changeCameraFacing() {
        Log.debug("AcneCameraCtrl", "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
            }
        });

        stopCamera();
        if (effectManager.getMakeupCtrl() != null)
            effectManager.getMakeupCtrl().reset();
        Globals.post(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                cameraWorker.open();
            }
        });
    }

    /**
     * Shown only for low-spec devices unless forced, only while the do-not-ask preference is
     * unset, and at most once per process through sWarningShown.getAndSet.
     */
    private synchronized void showPerformanceWarning(boolean force) {
        boolean needShowWarning = PreferenceHelper.getBoolean(HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT, false);
        if (CameraFeatureFlags.isLowSpec() || force) {
            if (!needShowWarning) {
                if (sWarningShown.getAndSet(true)) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .withCheckBox()
                        .setMessage(R.string.camera_live_makeup_warning_message)
                        .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                        .setPositiveCheckedButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean checked) {
                                if (checked) {
                                    PreferenceHelper.putBoolean(HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT, true);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Stores the benchmark size, CPU and GPU fps and both camera levels, then recomputes the
     * low-spec flag from them.
     */
    private static void applyBenchmark(GpuBenchmarkActivity.BenchmarkResult benchmark) {
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setBenchmark(benchmark.size, benchmark.cpuFps, benchmark.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setFrontLevel(benchmark.frontCameraSetting);
        QuickLaunchPreferenceHelper.QuickLaunchHelper.setBackLevel(benchmark.backCameraSetting);

        CameraFeatureFlags.initLowSpecFlag();
    }

    /**
     * Sends an fps value to the debug text through the handler; stopCamera posts -1.
     */
    private void postFpsUpdate(final float fps) {
        uiHandler.obtainMessage(MessageWhat.kFpsUpdate, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Opens the camera only when the surface exists, the screen is on and onResume has run; if a
     * camera is already open, it only re-enables the buttons. On success it picks a preview size,
     * applies focus settings, installs the frame callback, attaches the camera to the makeup
     * controller and schedules UI setup. Any failure releases the camera and leaves the page with
     * a toast.
     */
    private synchronized void startCamera() {
        boolean canStart = surfaceAvailable.get() && screenOn.get() && surfaceReady.get();
        if (camera != null || !canStart) {
            if (camera != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCameraButtonsEnabled(true);
                    }
                });
            }
            return;
        }
        Log.debug("AcneCameraCtrl", "startCamera");

        try {
            // findCameraId picks an id for the requested facing; the facing is read back from that
            // id below.
            cameraId = DeviceFeatures.findCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            try {
                // If Camera.open throws, any handle is released, a permission toast is shown and
                // the page is left; the method returns without touching switchingCamera.
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignore) {
                    }
                }
                camera = null;

                // On Huawei Phone or Xiaiomi Phone, the permission management pop up will be displayed when applying for camera permission.
                // So we should not show the available permission dialog and just show a toast
                if (PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus")
                        || PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui")
                        || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                        || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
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
                        navigateBack();
                    }
                });
                return;
            }
            // Clears the flag set by takePicture, so orientation events are handled again.
            switchingCamera.set(false); //unblock displayRotation events
            // setupPreviewSize writes preview size, picture size and focus mode first; the focus
            // block below may then override the focus mode.
            updateAspect(setupPreviewSize());

            facingBack = DeviceFeatures.getFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.debug("FacingBack", String.valueOf(facingBack));

            Camera.Parameters cameraParameters = camera.getParameters();

            updateDisplayOrientation();
            // With continuous focus configured, continuous-picture mode is used when supported,
            // and on the back camera capture is locked while focus moves; otherwise auto focus is
            // used if supported.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                if (DeviceFeatures.supportsContinuousPicture(cameraParameters)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.debug("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setCaptureLocked(true);
                                } else {
                                    LiveMakeupCtrl.setCaptureLocked(false);
                                }
                            }
                        });
                    }
                } else if (DeviceFeatures.supportsAutoFocus(cameraParameters)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(cameraParameters);

            // Sizes fixed from the benchmark's preview size for this callback's lifetime.
            final int previewWidth = benchmarkResult.previewSize.width;
            final int previewHeight = benchmarkResult.previewSize.height;

            // Receives each NV21 preview frame, crops it when needed and passes it to
            // processFrame.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                // The first frame registers the render fps listener and schedules the skin-check
                // listener 1 s later. Later frames queue renderTask on the GL draw queue, which
                // feeds frameSubject for the first-frame wait.
                private boolean firstFrame = true;
                private final DebugTimer debugCrop = DebugTimer.create(TestConfigHelper.getInstance().isDebugInfoEnabled(), "cropNV21");
                // Start equal to the preview size, so the controller's frame size is updated only
                // when a crop changes it.
                private int lastPreviewW = previewWidth;
                private int lastPreviewH = previewHeight;
                private final Runnable renderTask = new Runnable() {
                    @Override
                    public void run() {
                        frameSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        if (firstFrame) {
                            cameraView.setRenderFrameRateListener(renderFpsListener);
                            uiHandler.postDelayed(rotateCheckRunnable, 1000);
                        } else {
                            effectManager.getCameraView().getGPUImage().runOnDraw(renderTask);
                        }

                        int frameW = cameraView.getGPUImage().getScaleInfo().getFrameWidth();
                        int frameH = cameraView.getGPUImage().getScaleInfo().getFrameHeight();

                        LiveMakeupCtrl.Frame frame;
                        try {
                            frame = convertFrame(data, previewWidth, previewHeight, frameW, frameH);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Camera.Size size = camera.getParameters().getPreviewSize();
                            Log.warn("AcneCameraCtrl", String.format(Locale.US, "data.length=%d, previewW=%d, " +
                                    "previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d", data.length, previewWidth, previewHeight,
                                    frameW, frameH, size.width, size.height), e);
                            return;
                        }

                        // Example: a 1280 × 720 buffer cropped to 1280 × 640 differs from the
                        // start values, so the new size is set on both the controller and its live
                        // filter.
                        if (frame.width != lastPreviewW || frame.height != lastPreviewH) {
                            lastPreviewW = frame.width;
                            lastPreviewH = frame.height;
                            if (AcneCameraCtrl.this.camera != null) {
                                effectManager.getMakeupCtrl().setFrameSize(AcneCameraCtrl.this.camera.new Size(lastPreviewW, lastPreviewH));
                            }
                            effectManager.getMakeupCtrl().getLiveFilter().setFrameSize(lastPreviewW, lastPreviewH);
                        }

                        effectManager.getMakeupCtrl().processFrame(frame);
                    } finally {
                        // In finally, so even a dropped frame ends the first-frame state.
                        firstFrame = false;
                    }
                }

                // Derives the frame rotation from display rotation and camera orientation,
                // mirrored for the front camera. It swaps the view size unless the rotation is 90
                // or 270, then centre-crops the NV21 buffer in place to the view's aspect.
                // Example: front camera with orientation 270 and display at 0 gives (270 + 0) %
                // 360 = 270, mirrored to 90.
                private LiveMakeupCtrl.Frame convertFrame(byte[] data, int origPreviewW, int origPreviewH, int frameW, int frameH) {
                    // Crop to specific w/h ratio for preserving preview valid data.
                    LiveMakeupCtrl.Frame f = new LiveMakeupCtrl.Frame();
                    f.data = data;
                    f.width = origPreviewW;
                    f.height = origPreviewH;
                    f.firstFrame = firstFrame;

                    Camera.CameraInfo cameraInfo;
                    try {
                        cameraInfo = DeviceFeatures.getCameraInfo(cameraId);
                    } catch (Exception e) {
                        Log.error("AcneCameraCtrl", "onApplyOnPreview", e);
                        return f;
                    }

                    int rotation = 0;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = 0;
                            break;
                        case Surface.ROTATION_90:
                            rotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            rotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            rotation = 270;
                            break;
                    }
                    // Front camera: adds the display rotation and then mirrors; back camera:
                    // subtracts it, with +360 keeping the result non-negative.
                    if (!facingBack) {
                        rotation = (cameraInfo.orientation + rotation) % 360;
                        rotation = (360 - rotation) % 360; // compensate the mirror
                    } else { // back-facing
                        rotation = (cameraInfo.orientation - rotation + 360) % 360;
                    }

                    Rotation rotationMode = Rotation.NORMAL;
                    switch (rotation) {
                        case 90:
                            rotationMode = Rotation.ROTATION_90;
                            break;
                        case 180:
                            rotationMode = Rotation.ROTATION_180;
                            break;
                        case 270:
                            rotationMode = Rotation.ROTATION_270;
                            break;
                        default:
                            break;
                    }

                    int shouldW = frameW;
                    int shouldH = frameH;
                    // At 90° and 270° the view's width and height are compared as they are;
                    // otherwise they are swapped.
                    if (rotationMode != Rotation.ROTATION_270 && rotationMode != Rotation.ROTATION_90) {
                        shouldW = frameH;
                        shouldH = frameW;
                    }
                    // origRatio is the buffer's height/width and frameRatio the view's
                    // width/height in buffer terms. Equal ratios need no crop: 1280 × 720 against
                    // a 1080 × 1920 view gives 0.5625 both ways.
                    float origRatio = (float) origPreviewH / (float) origPreviewW;
                    float frameRatio = (float) shouldW / (float) shouldH;
                    if (origRatio != frameRatio) {
                        Rect cropRect;
                        // Keeps the full width and crops the height. Example: 1280 × 720 against a
                        // 1080 × 2160 view gives frameRatio 0.5, cropH = alignTo16(640) = 640 and
                        // offset (720 − 640) / 2 = 40. Rows 40..680 remain and the frame becomes
                        // 1280 × 640.
                        if (origRatio / frameRatio >= 1.0f) {
                            int cropH = alignTo16((int) (origPreviewW * frameRatio));
                            int offset = (origPreviewH - cropH) / 2;
                            cropRect = new Rect(0, offset, origPreviewW, offset + cropH);
                        } else {
                            int cropW = alignTo16((int) (origPreviewH / frameRatio));
                            int offset = (origPreviewW - cropW) / 2;
                            cropRect = new Rect(offset, 0, offset + cropW, origPreviewH);
                        }

                        DebugTimer.Session timer = debugCrop.start();
                        // Crops the data array in place; f keeps the same array together with the
                        // crop rectangle's size.
                        DeviceFeatures.cropNV21(data, origPreviewW, origPreviewH, cropRect);
                        timer.close();

                        f.data = data;
                        f.width = cropRect.width();
                        f.height = cropRect.height();
                    }
                    return f;
                }

                // Align all boundaries to the 16 multiple.
                private int alignTo16(int length) {
                    return length - (length % 16);
                }
            }); // End of camera.setPreviewCallback()

            // The callback is installed before the camera is handed to the controller and before
            // setupCameraParameters starts the preview.
            effectManager.getMakeupCtrl().setCamera(camera, cameraId);

            setupCameraParameters();
            // Runs the one action queued for the next open, then resets it to a no-op.
            pendingAction.run();
            pendingAction = Runnables.doNothing();
        } catch (Exception e) {
            Log.debug("AcneCameraCtrl", "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.launcherNoCameraAvailable);
                    navigateBack();
                }
            });
        }
    }

    /**
     * UI-side half of a camera start: layout, focus controller, the filter chain on the render
     * thread, buttons, the first-frame wait, and finally startPreview on the camera executor. The
     * preview stays at alpha 0 until the first rendered frame arrives.
     */
    private void setupCameraParameters() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.requestLayout();

                    // Set the parameters of focus helper and display it again
                    updateFocusHelper();
                    applyOnPreview();
                    setCameraButtonsEnabled(true);
                    waitForFirstFrame();
                    refreshPreview();

                    cameraWorker.startPreview();
                } catch (Exception e) {
                    Log.error("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }

            private void waitForFirstFrame() {
                // frameSubject emits from renderTask for every preview frame after the first;
                // take(1) turns the first render into showing the preview and enabling the
                // analysis features. An error still shows the preview.
                frameSubscription = frameSubject
                        .take(1L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                setPreviewVisible(true);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onFirstFrameRendered();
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

            // Sets alpha to 1 and straight back to 0; the preview becomes visible only in the
            // first-frame handler.
            private void refreshPreview() {
                setPreviewVisible(true);
                setPreviewVisible(false);
            }
        });
    }

    /**
     * Sets effect intensity 65 and turns the analysis features on, unless the tutorial is still
     * open, in which case its dismissal turns them on.
     */
    private void onFirstFrameRendered() {
        effectManager.getMakeupCtrl().setEffectIntensity(65);
        if (PreferenceHelper.isSkinCareTutorialShown()) {
            setFeaturesShown(true);
        }
    }

    /**
     * Passes the same flag to all four analysis feature switches.
     */
    private void setFeaturesShown(boolean showFeature) {
        effectManager.getMakeupCtrl().setFeatureShown(showFeature);
        effectManager.getMakeupCtrl().setAnalysisFeatures(showFeature, showFeature, showFeature, showFeature);
    }

    /**
     * Display orientation is derived from the current display rotation and the open camera's id.
     */
    private void updateDisplayOrientation() {
        if (camera != null) {
            int orientation = DeviceFeatures.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(orientation);
        }
    }

    private void updateFocusHelper() {
        if (focusHelper != null) {
            focusHelper.setCamera(camera);
            focusHelper.setFacingBack(facingBack);
        }
    }

    /**
     * Synchronized with startCamera, so the null check and the release act as one step. It stops
     * the preview, detaches the makeup controller, releases the camera and posts -1 to the fps
     * text; errors from stop or release are only logged, and camera is cleared anyway.
     */
    synchronized void stopCamera() {
        // Use check inside synchronized (method-level)
        // to guarantee it is the only effective code
        if (camera == null) return;
        Log.debug("AcneCameraCtrl", "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        postFpsUpdate(-1);
        // Stop camera.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error("AcneCameraCtrl", "stopCamera", e);
        }

        effectManager.getMakeupCtrl().detachCamera();

        // Release camera.
        try {
            camera.release();
        } catch (Exception e) {
            Log.error("AcneCameraCtrl", "stopCamera", e);
        }
        camera = null;
    }

    /**
     * After a failed analysis, OK returns to the camera page with a fresh stopwatch.
     */
    private void showAnalysisFailedDialog() {
        new AlertDialog.Builder(activity)
                .setDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveDetailPage();
                        restartStopwatch();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Runs on the task executor. If the filter chain has not reported an output size yet, it
     * re-enables the buttons and returns a cancelled future. Otherwise it asks the makeup
     * controller for a frame; the returned future completes in the add callback's onComplete,
     * after the frame has been stored on the UI thread.
     */
    private ListenableFuture<Void> capture() {
        logAutoCapture();
        if (!previewReady) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraButtonsEnabled(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }

        final SettableFuture<Void> result = SettableFuture.create();
        effectManager.getMakeupCtrl().capture(new CaptureCallback() {
            @Override
            public void onCaptured(CaptureFrame frame) {
                // Frames are appended on the UI thread, so capturedFrames and the step checks
                // change only there.
                AsyncHelper.addCallback(addCapturedFrame(frame), new ResultCallback2<Void>() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onSuccess(Void unused) {
                        // After the first capture: on first use a sound warning dialog appears and
                        // the turn-left prompt waits for its OK; otherwise the prompt follows at
                        // once.
                        if (capturedFrames.size() == 1) {
                            if (!PreferenceHelper.isSoundWarningShown()) {
                                new AlertDialog.Builder(activity)
                                        .setDefaultStyle()
                                        .setMessage(R.string.open_sound_warning_message)
                                        .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onSoundWarningClosed(dialog, which))
                                        .show();
                                PreferenceHelper.setSoundWarningShown(true);
                            } else {
                                showTurnLeft();
                            }
                        } else if (capturedFrames.size() == 2) {
                            cancelCountdown();
                            LiveMakeupCtrl.setCaptureLocked(false);
                            speak(ResourceUtils.getString(R.string.turn_right_and_hold_still));
                            faceCenterWarningText.setText(R.string.turn_right_and_hold_still);
                            showTurnHint(!facingBack);
                        } else {
                            releaseAnimation(turnLeftAnimation);
                            releaseAnimation(turnRightAnimation);
                            showAnalyzing();
                            showSurvey();
                            detectAcne().subscribe(success -> onDetected(success), MainScheduler.ERROR_CONSUMER);
                        }
                        setCameraButtonsEnabled(true);
                    }

                    private void onSoundWarningClosed(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showTurnLeft();
                    }

                    // On success, the stay time is read from the elapsed timer, diagnostic events
                    // are sent, the detail page opens and products load if the survey has been
                    // answered too.
                    private void onDetected(Boolean success) throws Exception {
                        analysisDone = true;
                        hideAnalysisViews();
                        if (success) {
                            sessionStartMillis = audioFocusHelper != null ? audioFocusHelper.getElapsedTime() : 0L;
                            YMKAcneDiagnosticEvent.create("create").stayTime(sessionStartMillis).send();
                            YMKAcneDiagnosticEvent.create("show").stayTime(sessionStartMillis).send();
                            enterDetailPage();
                            loadProducts();
                        } else {
                            showAnalysisFailedDialog();
                        }
                    }

                    @Override
                    public void onComplete() {
                        result.set(null);
                    }
                });
            }

            // isRightStep here means two frames are stored, so this is the third capture: the
            // skin-check listener is removed and the camera is closed before analysis.
            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                if (isRightStep()) {
                    effectManager.getMakeupCtrl().setSkinCheckListener((SkinCheckListener) null);
                    cameraWorker.close();
                }
            }

            // Unlocks capture, resets countdown and indicators, speaks and shows the turn-left
            // prompt, and shows the hint for the current facing.
            private void showTurnLeft() {
                LiveMakeupCtrl.setCaptureLocked(false);
                cancelCountdown();
                speak(ResourceUtils.getString(R.string.turn_left_and_hold_still));
                faceCenterWarningText.setText(R.string.turn_left_and_hold_still);
                showTurnHint(facingBack);
            }
        }, facingBack, true);
        return result;
    }

    @SuppressLint("CheckResult")
    private Single<Boolean> detectAcne() {
        return Single.just(capturedFrames)
                .flatMap((Function<List<CaptureFrame>, SingleSource<Boolean>>) frames -> runDetection(frames))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(rxScheduler);
    }

    /**
     * Optionally dumps the originals for debugging, then runs the makeup controller's acne
     * detection over all frames; a failure is logged and returned as false.
     */
    private SingleSource<Boolean> runDetection(List<CaptureFrame> frames) throws Exception {
        dumpCaptures(frames);
        boolean success = getCameraController().getMakeupCtrl().detectAcne(frames);
        if (!success) {
            Log.error("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + frames.size());
        }
        return Single.just(Boolean.valueOf(success));
    }

    /**
     * Runs only when the test config asks for original photos; each is saved as JPEG in the debug
     * folder.
     */
    private static void dumpCaptures(List<CaptureFrame> frames) {
        if (TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()) {
            for (CaptureFrame frame : frames) {
                BitmapUtils.saveToFile(frame.getOriginal(), Bitmap.CompressFormat.JPEG, Exporter.getDebugFolder());
            }
        }
    }

    /**
     * Appends the frame in a main-thread runnable wrapped by PermissionChecker.guard with this
     * activity's gate; the returned future completes after the append.
     */
    private ListenableFuture<Void> addCapturedFrame(final CaptureFrame frame) {
        final SettableFuture<Void> result = SettableFuture.create();
        ActivityUtils.FeatureGate gate = PermissionChecker.forActivity(activity);
        uiHandler.post(PermissionChecker.guard(gate, new Runnable() {
            @Override
            public void run() {
                capturedFrames.add(frame);
                result.set(null);
            }
        }));
        return result;
    }

    // endregion
    private static final String HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT = "HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT";

    private Camera camera;
    private int cameraId;
    /**
     * The default false is assigned before the constructor body, which then reads the intent
     * extra.
     */
    private boolean facingBack = false;

    /**
     * These preferences are read once when the controller is built; later changes apply to a new
     * instance.
     */
    private final boolean facingBackDefault = PreferenceHelper.getFacingBackDefault();
    private final boolean voiceEnabled = PreferenceHelper.isVoiceEnabled();
    private final boolean skinToneEnabled = PreferenceHelper.isSkinToneEnabled();
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    private boolean returnToCamera;

    private Display display;
    /**
     * startCamera needs all three flags: screenOn follows the screen receiver, surfaceReady
     * follows onResume and onPause, and surfaceAvailable follows the surface callbacks.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final AtomicBoolean surfaceAvailable = new AtomicBoolean(false);
    /**
     * Set by takePicture and cleared by startCamera; orientation handling is blocked in between.
     */
    private final AtomicBoolean switchingCamera = new AtomicBoolean(false);

    private final AtomicBoolean landscapeWarning = new AtomicBoolean(false);
    /**
     * Last quarter-turn index (0..3) handled by the orientation listener.
     */
    private int displayRotation = -1;
    /**
     * Action run once at the end of the next successful startCamera.
     */
    private Runnable pendingAction = Runnables.doNothing();

    private ElapsedTimer audioFocusHelper;

    /**
     * Captures in shot order; its size is the current step. Changed only on the UI thread and
     * cleared in leaveDetailPage.
     */
    private final List<CaptureFrame> capturedFrames = new ArrayList<>();
    /**
     * Detail-page order is capture 2, capture 0, capture 1, so the starting resultIndex of 1 shows
     * capture 0.
     */
    private final List<CaptureFrame> resultFrames = new ArrayList<>();
    private int resultIndex = 1;

    /**
     * Anchors the bubble at the grade tip's horizontal centre and top edge, in window coordinates.
     */
    private final View.OnClickListener gradeTipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            gradeTip.getLocationInWindow(location);
            new GeaTipBubbleDialog(activity, location[0] + gradeTip.getWidth() / 2, location[1]).show();
        }
    };

    /**
     * Same order as the acneScores array; index 0 is the GEA view.
     */
    public static final int[] scoreViewIds = new int[] {
            R.id.skin_care_gea,
            R.id.skin_care_pimple,
            R.id.skin_care_blackHead,
            R.id.skin_care_pigmentedMark
    };

    /**
     * Survey answers; they choose the tip text and are sent with the product request and the diary
     * record.
     */
    private boolean isDoctor;
    private boolean isTight;
    private SkinCareBrandCenter brandCenter;
    /**
     * loadProducts and hideAnalysisViews wait for both flags, so whichever of survey and detection
     * finishes last triggers product loading.
     */
    private boolean surveyDone;
    private boolean analysisDone;
    private String brandCenterKey;

    /**
     * Static counter, so each controller in the process gets a different brand-center key.
     */
    private static int brandCenterCount;

    private final ProductSnapHelper snapHelper = new ProductSnapHelper();
    /**
     * Empty until loadProducts succeeds; it is checked before the tip panel expands or shows
     * products.
     */
    private List<Product> products = Collections.emptyList();
    private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

    private RecyclerView productGridView;
    private ProductMenuAdapter productMenuAdapter;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;

    /**
     * On the detail page, a fling to the left (negative X velocity) shows the next frame and a
     * fling to the right the previous one, each only when its button is visible.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.verbose("fling", "Flinged.");
            if (inDetailPage) {
                if (velocityX < 0 && switchNext.getVisibility() == View.VISIBLE) {
                    showNext();
                } else if (velocityX > 0 && switchPrevious.getVisibility() == View.VISIBLE) {
                    showPrevious();
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    /**
     * With debug or fps monitoring on, fps readings are sampled every 500 ms for the debug text.
     * On a low-end device the first reading below 10 fps queues a single performance warning.
     */
    private final GPUImageRenderer.FrameRateListener renderFpsListener = new GPUImageRenderer.FrameRateListener() {
        private final boolean fpsEnabled = TestConfigHelper.getInstance().isDebugInfoEnabled() || LiveDemoConfigHelper.getInstance().isFpsMonitorEnabled();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final Disposable fpsDisposable;

        {
            fpsDisposable = fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe(fps -> postFps(fps), MainScheduler.ERROR_CONSUMER);
        }

        private void postFps(Float fps) throws Exception {
            postFpsUpdate(fps.floatValue());
        }

        @Override
        public void onFrameRate(float fps) {
            if (fpsEnabled) {
                fpsSubject.onNext(fps);
            }
            // Warn once when a low-end preview cannot keep up
            if (fps < 10.0F && lowEndDevice && !sWarningShown.get() && sWarningPending) {
                sWarningPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPerformanceWarning(true);
                    }
                });
            }
        }
    };

    /**
     * Emits once per rendered frame from renderTask; only the first emission after each start is
     * used.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    private Disposable frameSubscription = io.reactivex.disposables.Disposables.disposed();

    /**
     * Installed 1 s after the first preview frame; onPause removes both the pending post and the
     * listener.
     */
    private final Runnable rotateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            effectManager.getMakeupCtrl().setSkinCheckListener(AcneCameraCtrl.this);
        }
    };

    /**
     * The first capture becomes the background behind the analysing overlay while the loading
     * circle runs.
     */
    private void showAnalyzing() {
        backgroundPhoto.setImageBitmap(capturedFrames.get(0).getOriginal());

        loadingCircle.start();
        loadingView.setVisibility(View.VISIBLE);
        analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading view hides once detection is done; the analysing overlay and background photo
     * hide only when the survey is answered too.
     */
    private void hideAnalysisViews() {
        if (analysisDone) {
            loadingView.setVisibility(View.GONE);
            if (surveyDone) {
                analyzingView.setVisibility(View.GONE);
                backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    private ViewGroupUtils compareViews;
    private View compareDisclaimerText;

    /**
     * Non-cancelable two-step survey. No to the first question ends it with isDoctor false; yes
     * asks the second question, whose answer sets isTight. Each ending sets surveyDone and calls
     * loadProducts, which proceeds only if detection is done as well.
     */
    private void showSurvey() {
        new AlertDialog.Builder(activity)
                .setDefaultStyle()
                .setMessage(R.string.survey_question1)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDoctor = false;
                        dialog.dismiss();

                        surveyDone = true;
                        hideAnalysisViews();
                        loadProducts();
                    }
                })
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDoctor = true;
                        new AlertDialog.Builder(activity)
                                .setDefaultStyle()
                                .setMessage(R.string.survey_question2)
                                .setCancelable(false)
                                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isTight = false;
                                        dialog.dismiss();

                                        surveyDone = true;
                                        hideAnalysisViews();
                                        loadProducts();
                                    }
                                })
                                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        isTight = true;
                                        dialog.dismiss();

                                        surveyDone = true;
                                        hideAnalysisViews();
                                        loadProducts();
                                    }
                                })
                                .show();
                        dialog.dismiss();
                    }
                })
                .show();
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
        return effectManager;
    }

    private boolean blurState;
    private boolean compareShown;

    /**
     * Reports the blur flag, which is true only while a countdown chain is active.
     */
    @Override
    public boolean isCameraReady() {
        return blurState;
    }

    /**
     * Plays shutter sound 2 and runs capture on the task executor, forwarding its future.
     */
    private ListenableFuture<Void> captureOnExecutor() {
        cameraHelper.play(2);
        final SettableFuture<Void> result = SettableFuture.create();
        CameraController.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                result.setFuture(capture());
            }
        });
        return result;
    }

    /**
     * On the render thread, configures the live filter every time: optional filter config, default
     * style, smoothing 50, facing default and skin tone. The filter group is built and installed
     * only when the view does not already hold the cached one.
     */
    private void applyOnPreview() {
        effectManager.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                Log.debug("AcneCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter makeup = effectManager.getMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().hasFilterConfig()) {
                    makeup.setFilterConfig(LiveDemoConfigHelper.getInstance().getFilterConfig());
                }
                effectManager.getMakeupCtrl().setDefaultStyle();
                effectManager.getMakeupCtrl().setSmoothStrength(50);
                effectManager.getMakeupCtrl().setFacingBackDefault(facingBackDefault);
                effectManager.getMakeupCtrl().setSkinToneEnabled(skinToneEnabled);

                // Check the cached result first
                if (cameraFilter != null && cameraFilter == cameraView.getFilter()) {
                    return;
                }

                // Chain the camera filter at last
                cameraFilter = new FilterGroup() {
                    @Override
                    public void onOutputSizeChanged(int outputWidth, int outputHeight) {
                        Log.debug("AcneCameraCtrl", "onOutputSizeChanged width " + outputWidth + " height " + outputHeight);
                        super.onOutputSizeChanged(outputWidth, outputHeight);

                        // Tracks whether the filter has a real output size; capture refuses until
                        // it does.
                        previewReady = outputWidth > 0 && outputHeight > 0;
                    }
                };

                cameraFilter.addFilter(makeup);
                cameraView.setFilter(cameraFilter);
            }
        });

    }

    /**
     * Estimates a preview size for a 15 fps target from the supported sizes, the biggest camera
     * resolution and the stored benchmark screen size. It then sets that size, NV21, a matching
     * picture size when one exists, and auto focus with continuous picture as fallback. A 640 ×
     * 480 result or a negative estimated fps marks the device as low-end.
     */
    private PreviewSize setupPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
        float cameraResolution = QuickLaunchPreferenceHelper.getCameraBiggestResolution(0);
        Resolution screenSize = QuickLaunchPreferenceHelper.QuickLaunchHelper.getBenchmarkSize();

        benchmarkResult = LiveMakeupBenchmark.estimate(previewSizeList, cameraResolution, screenSize.getWidth() * screenSize.getHeight(), getTargetFps());
        PreviewSize size = benchmarkResult.previewSize;
        effectManager.getMakeupCtrl().getLiveFilter().setFrameSize(size.width, size.height);

        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkInfo(benchmarkResult);
        for (Camera.Size pictureSize : parameters.getSupportedPictureSizes()) {
            // The picture size is set only if a supported picture size equals the preview size;
            // otherwise the camera's default stays.
            if (pictureSize.width == size.width && pictureSize.height == size.height) {
                parameters.setPictureSize(size.width, size.height);
            }
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
        effectManager.getMakeupCtrl().setPreviewSize(size);

        lowEndDevice = (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480) || benchmarkResult.estimatedFps < 0;
        return size;
    }

    private float getTargetFps() {
        return 15.0f;
    }

    private void postBenchmarkInfo(LiveMakeupBenchmark.Result benchmark) {
        // Sends the preview size, estimated fps, bit rate and stored CPU and GPU benchmarks to the
        // debug text.
        uiHandler.obtainMessage(MessageWhat.kPreviewSizeUpdate, benchmark.previewSize.width + "x" + benchmark.previewSize.height).sendToTarget();
        uiHandler.obtainMessage(MessageWhat.kEstimatedFpsUpdate, Float.valueOf(benchmark.estimatedFps)).sendToTarget();
        uiHandler.obtainMessage(MessageWhat.kVideoBitRateUpdate, Integer.valueOf(benchmark.videoBitRate)).sendToTarget();
        uiHandler.obtainMessage(MessageWhat.kCpuUpdate, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchHelper.getCpuBenchmark())).sendToTarget();
        uiHandler.obtainMessage(MessageWhat.kGpuUpdate, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchHelper.getGpuBenchmark())).sendToTarget();
    }

    @Override
    public boolean isLiveMode() {
        return aspectMatched;
    }

    private boolean aspectMatched;

    /**
     * On the UI thread, marks live mode when the preview aspect lies in the open range 16/9 ± 0.1,
     * about 1.678 to 1.878. 1280 × 720 gives 1.778 and matches; 640 × 480 gives 1.333 and does
     * not.
     */
    private void updateAspect(final PreviewSize previewSize) {
        ActivityUtils.FeatureGate g = PermissionChecker.forActivity(activity);
        uiHandler.post(PermissionChecker.guard(g, new Runnable() {
            @Override
            public void run() {
                Range<Float> range = Range.open(16 / 9f - .1f, 16 / 9f + .1f);
                float aspect = (float) previewSize.width / previewSize.height;
                aspectMatched = range.contains(aspect);
            }
        }));
    }

    /**
     * The null checks let this run before initViews has built the indicators.
     */
    private void resetDetectIndicators() {
        if (lightingDetect != null) {
            lightingDetect.setLevel(0);
        }
        if (faceDetect != null) {
            faceDetect.setLevel(0);
        }
        if (faceCircleDetect != null) {
            faceCircleDetect.setLevel(0);
        }
    }

    private boolean lowEndDevice;

    /**
     * Handles the MessageWhat codes posted to uiHandler; with debug info off it returns false for
     * every message and formats nothing.
     */
    private class DebugInfoHandler implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugInfoEnabled();
        private final TextView fpsText = showFaceMessage(R.id.cameraFpsTextView);
        private final TextView previewSizeText = showFaceMessage(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = showFaceMessage(R.id.estimatedFpsTextView);
        private final TextView videoBitRateText = showFaceMessage(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = showFaceMessage(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = showFaceMessage(R.id.gpuBenchmarkTextView);
        /**
         * Formats with one decimal and a dot separator, e.g. 14.96 as 15.0; only created when
         * debug is on, the only case in which it is used.
         */
        private final DecimalFormat fpsFormat = debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            if (!debugEnabled) {
                return false;
            }

            switch (msg.what) {
                case MessageWhat.kFpsUpdate:
                    fpsText.setText("FPS : " + fpsFormat.format(msg.obj));
                    break;
                case MessageWhat.kPreviewSizeUpdate:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case MessageWhat.kEstimatedFpsUpdate:
                    estimatedFpsText.setText("Estimated FPS : " + fpsFormat.format(msg.obj));
                    break;
                case MessageWhat.kVideoBitRateUpdate:
                    videoBitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case MessageWhat.kCpuUpdate:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case MessageWhat.kGpuUpdate:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Message codes for the debug text; each sets one text view in DebugInfoHandler.
     */
    private static class MessageWhat {
        private static final int kFpsUpdate = 1;
        private static final int kPreviewSizeUpdate = 2;
        private static final int kEstimatedFpsUpdate = 3;
        private static final int kVideoBitRateUpdate = 4;
        private static final int kCpuUpdate = 5;
        private static final int kGpuUpdate = 6;
    }

    /**
     * Single thread that runs acne detection through rxScheduler; onDestroy shuts it down.
     */
    private final ExecutorService cameraExecutor = Executors.newFixedThreadPool(1);
    private final Scheduler rxScheduler = Schedulers.from(cameraExecutor);

    /**
     * Queues camera work on CameraController.CAMERA_EXECUTOR and holds the controller weakly, so a
     * call made after it is collected does nothing. open must be called on the UI thread, because
     * it disables the buttons before queuing.
     */
    private static class CameraWorker {
        private final Executor executor = CameraController.CAMERA_EXECUTOR;
        private final WeakReference<AcneCameraCtrl> ctrlRef;

        CameraWorker(AcneCameraCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * If starting the preview throws, the camera is released and cleared.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl == null || ctrl.camera == null) {
                        return;
                    }
                    try {
                        ctrl.camera.startPreview();
                    } catch (Exception e) {
                        try {
                            ctrl.camera.release();
                        } catch (Exception ignore) {
                        }
                        ctrl.camera = null;
                    }
                }
            });
        }

        void open() {
            final AcneCameraCtrl a = ctrlRef.get();
            if (a == null) {
                return;
            }
            a.setCameraButtonsEnabled(false);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Capture is unlocked on the UI thread after every start attempt, even when
                    // startCamera returned early.
                    a.startCamera();
                    restartPreview();
                }

                private void restartPreview() {
                    a.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setCaptureLocked(false);
                        }
                    });
                }
            });
        }

        void close() {
            final AcneCameraCtrl a = ctrlRef.get();
            if (a == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    a.stopCamera();
                }
            });
        }

        void switchFacing() {
            final AcneCameraCtrl a = ctrlRef.get();
            if (a == null) {
                return;
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    a.changeCameraFacing();
                }
            });
        }
    }

    /**
     * tipExpanded and tipAnimating change in the animation listeners; while tipAnimating is true,
     * expand and collapse requests are ignored.
     */
    private boolean tipExpanded;
    private boolean tipAnimating;
    private View acneTipPanel;
    private View tipShortDescription;
    private View tipDescription;
    private View tipBackground;
    private View productTitle;
    private View productPanel;
    private ImageView brandIcon;
    private View scorePanel;
    private TextView gradeTextSample;

    private GestureDetector tipGestureDetector;

    /**
     * Shows the long description and background and, if products exist, the product title and
     * panel. The slide itself starts in tipLayoutListener after the description lays out. Ignored
     * while a tip animation runs.
     */
    private void expandTip() {
        if (tipAnimating) {
            return;
        }

        if (!CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }

        tipShortDescription.setVisibility(View.GONE);
        tipDescription.setVisibility(View.VISIBLE);
        tipBackground.setVisibility(View.VISIBLE);

        // Read more opens the first product's read-more URL.
        acneTipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtils.isEmpty(products)) {
                    YMKAcneDiagnosticEvent.create("read_more").send();
                    Intents.viewUrl(activity,
                            Uri.parse(products.get(0).getReadMoreUrl()),
                            null,
                            null,
                            true,
                            false,
                            null,
                            0L,
                            true);
                }
            }
        });
        logProductShown();
    }

    /**
     * Animates back to offset 0; views return to the collapsed layout only when the animation
     * ends.
     */
    private void collapseTip() {
        if (tipAnimating) {
            return;
        }

        animateTip(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                tipAnimating = true;
                acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
                tipExpanded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                productPanel.setVisibility(View.GONE);
                productTitle.setVisibility(View.GONE);
                tipShortDescription.setVisibility(View.VISIBLE);
                tipDescription.setVisibility(View.GONE);
                tipBackground.setVisibility(View.GONE);

                tipAnimating = false;
                tipAnimator.removeAllListeners();
            }
        });
    }

    /**
     * On each layout while the description is visible, animates the panels to targetY = t80dp −
     * description height, minus t134dp more when products exist.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }

            int targetY;
            if (!CollectionUtils.isEmpty(products)) {
                targetY = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.t134dp);
            } else {
                targetY = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight();
            }

            animateTip(targetY, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tipAnimating = true;
                    acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(180);
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tipAnimating = false;
                    tipAnimator.removeAllListeners();
                }
            });
        }
    };

    /**
     * The current animation set; animateTip replaces it and cancelTipAnimation stops it without
     * firing listeners.
     */
    private AnimatorSet tipAnimator;

    private void cancelTipAnimation() {
        if (tipAnimator != null && tipAnimator.isRunning()) {
            tipAnimator.removeAllListeners();
            tipAnimator.cancel();
        }
    }

    private void resetTipPanel() {
        cancelTipAnimation();
        tipExpanded = false;
        tipAnimating = false;
        acneTipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
        acneTipPanel.setTranslationY(0);
        scorePanel.setTranslationY(0);
        saveTodiary.setTranslationY(0);
        tipBackground.setTranslationY(0);
        productPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        tipShortDescription.setVisibility(View.VISIBLE);
        tipDescription.setVisibility(View.GONE);
        tipBackground.setVisibility(View.GONE);
    }

    /**
     * Moves the tip panel, score panel and save button together to targetY over 500 ms and fades
     * the background. Collapsing fades 1 → 0, expanding from collapsed 0 → 1, and a relayout while
     * expanded 1 → 1.
     */
    private void animateTip(int targetY, Animator.AnimatorListener listener) {
        ObjectAnimator tipScrollAnimator = ObjectAnimator.ofFloat(acneTipPanel, "translationY",
                acneTipPanel.getTranslationY(), targetY);
        ObjectAnimator scoreScrollAnimator = ObjectAnimator.ofFloat(scorePanel, "translationY",
                scorePanel.getTranslationY(), targetY);
        ObjectAnimator saveScrollAnimator = ObjectAnimator.ofFloat(saveTodiary, "translationY",
                saveTodiary.getTranslationY(), targetY);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(tipBackground, "alpha",
                targetY == 0 || tipExpanded ? 1 : 0, targetY == 0 ? 0 : 1);

        tipAnimator = new AnimatorSet();
        tipAnimator.addListener(listener);
        tipAnimator.playTogether(tipScrollAnimator, scoreScrollAnimator, saveScrollAnimator,
                alphaAnimator);
        tipAnimator.setDuration(500);
        tipAnimator.start();
    }

    /**
     * Forwards every event to the tip gesture detector and consumes it.
     */
    private final View.OnTouchListener tipTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            tipGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Doctor answers always get description 2; otherwise a GEA of 0 or 1 gets description 1 and
     * any higher grade the general description.
     */
    private void setTipDescription(int gea) {
        String geaComment;
        if (!isDoctor) {
            geaComment =  gea <= 1 ? ResourceUtils.getString(R.string.skincare_tip_description1) : ResourceUtils.getString(R.string.skincare_tip_description);
        } else {
            geaComment = ResourceUtils.getString(R.string.skincare_tip_description2);
        }
        TextView description = tipDescription.findViewById(R.id.tipDescriptionText);
        TextView shortDescription = tipShortDescription.findViewById(R.id.tipShortDescriptionText);

        description.setText(geaComment);
        shortDescription.setText(geaComment);
    }

    /**
     * Index 0 hides previous, 2 hides next, 1 shows both; other indices leave the buttons as they
     * are.
     */
    private void updateSwitchButtons() {
        switch (resultIndex) {
            case 0:
                switchPrevious.setVisibility(View.GONE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.GONE);
                break;
        }
    }

    private boolean diarySaved;

    /**
     * Attached to every applyEffect; both outcomes are ignored.
     */
    private final class ApplyEffectCallback extends ResultCallback2<ApplyEffectCtrl.EffectTask> {
        private final Class<?> callbackClass;

        ApplyEffectCallback(Class<?> callbackClass) {
            this.callbackClass = callbackClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectTask result) {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    /**
     * Needs three captures. It fills resultFrames in the order 2, 0, 1, shows the selected result
     * and scores, hides camera-only views and installs the compare toggle. A compare overlay left
     * open is shown again.
     */
    private void enterDetailPage() {
        YMKAcneCamEvent.setInCamera(false);
        restartStopwatch();
        inDetailPage = true;

        resultFrames.clear();
        resultFrames.add(capturedFrames.get(2));
        resultFrames.add(capturedFrames.get(0));
        resultFrames.add(capturedFrames.get(1));
        compareView.prepare();
        updateDetailImages();
        detailImage.setVisibility(View.VISIBLE);
        compareView.setVisibility(View.INVISIBLE);
        swipeView.setVisibility(View.VISIBLE);
        updateSwitchButtons();
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setOnClickListener(compareToggle);
        updateScores();
        // Views hidden together while comparing and restored by hideCompare.
        compareViews = ViewGroupUtils.of(detailImage, scorePanel, saveTodiary, acneTipPanel, swipeView,
                cameraBackButton, switchPrevious, switchNext);

        setDetectIndicatorsVisible(false);
        faceCenterRegion.setVisibility(View.GONE);
        takePhotoAutoText.setVisibility(View.GONE);
        scorePanel.setVisibility(View.VISIBLE);
        saveTodiary.setVisibility(View.VISIBLE);

        LiveMakeupCtrl.setCaptureLocked(false);

        if (compareShown) {
            showCompare();
        }
    }

    /**
     * Runs only when survey and detection are both done. It sets the tip text from computeScore,
     * shows the tip panel and requests products with GEA, pimples, blackheads and the survey
     * answers. The parsed list is dropped if it is empty or the detail page has been left.
     */
    private void loadProducts() {
        if (surveyDone && analysisDone) {
            AcneScore analyzeResult = computeScore();
            setTipDescription(analyzeResult.getGea());

            acneTipPanel.setVisibility(View.VISIBLE);

            NetworkUser.getAcneProducts(AccountManager.getAccountToken(), analyzeResult.getGea(),
                    analyzeResult.getPimples(), analyzeResult.getBlackheads(), false, isDoctor, isTight,
                    Value.getLocale(), null, null, CountryPrefs.getCountryCode()).then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                @Override
                protected List<SkinCareDaily.Product> run(String result) throws TaskError {
                    List<SkinCareDaily.Product> resultList = Collections.emptyList();
                    if (!TextUtils.isEmpty(result)) {
                        resultList = Model.parseList(SkinCareDaily.Product.class, result);
                    }
                    return resultList;
                }
            }).then(new PromisedTask.TaskCallback<List<SkinCareDaily.Product>>() {
                @Override
                protected void onDone(List<SkinCareDaily.Product> result) {
                    if (CollectionUtils.isEmpty(result) || !inDetailPage) {
                        return;
                    }

                    ImmutableList.Builder<Product> builder = ImmutableList.builder();
                    for (SkinCareDaily.Product e : result) {
                        builder.add(new Product(e));
                    }
                    products = builder.build();

                    // The first product's brand icon loads only when the activity passes the
                    // permission checker's gate.
                    if (PermissionChecker.forActivity(activity).pass()) {
                        Glide.with(activity)
                                .load(products.get(0).getBrandImageUrl())
                                .into(brandIcon);
                    }

                    setupProductMenu(false);
                }
            });
        }
    }

    /**
     * GEA is the rounded mean over captures; pimples and blackheads take the larger of the front
     * count and the sum of the two side counts. Example: front 5 pimples and sides 2 and 4 give
     * max(5, 6) = 6, and GEA 2, 3, 1 gives 2. Pigmented marks are passed as 0.
     */
    private AcneScore computeScore() {
        int totalGea = 0;
        int maxPimples = 0;
        int maxBlackheads = 0;
        int pimplesA = 0;
        int blackheadsA = 0;
        for (int i = 0; i < capturedFrames.size(); i++) {
            CaptureFrame captureFrame = capturedFrames.get(i);
            AcneScore g = captureFrame.getScore();
            totalGea += g.getGea();
            if (i == 0) {
                maxPimples = g.getPimples();
                maxBlackheads = g.getBlackheads();
            } else {
                pimplesA += g.getPimples();
                blackheadsA += g.getBlackheads();
            }
        }

        int geaGrade = Math.round(totalGea / (float) capturedFrames.size());
        maxPimples = Math.max(maxPimples, pimplesA);
        maxBlackheads = Math.max(maxBlackheads, blackheadsA);

        return new AcneScore(geaGrade, maxBlackheads, maxPimples, 0);
    }

    private void setDetectIndicatorsVisible(boolean isVisibility) {
        lightingDetect.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        faceDetect.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        faceCircleDetect.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets all result state and restores the camera views, then either relies on the surface
     * callbacks (after onResume on the detail page) or reopens the camera directly.
     */
    private void leaveDetailPage() {
        Log.debug("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setInCamera(true);
        diarySaved = false;
        inDetailPage = false;
        surveyDone = false;
        analysisDone = false;

        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + detailImage);
        detailImage.setImageBitmap(null);
        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        detailImage.setVisibility(View.GONE);
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + compareView);
        compareView.release();
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        compareView.setVisibility(View.GONE);

        cancelCountdown();
        swipeView.setVisibility(View.GONE);
        switchPrevious.setVisibility(View.GONE);
        switchNext.setVisibility(View.GONE);

        setDetectIndicatorsVisible(true);
        faceCenterRegion.setVisibility(View.VISIBLE);
        takePhotoAutoText.setVisibility(View.VISIBLE);

        cameraFacingButton.setVisibility(View.VISIBLE);
        acneTipPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        scorePanel.setVisibility(View.GONE);
        productPanel.setVisibility(View.GONE);
        saveTodiary.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
        closeProductDetail();
        resetTipPanel();

        LiveMakeupCtrl.setCaptureLocked(false);
        capturedFrames.clear();
        resultFrames.clear();
        resultIndex = 1;
        hideTurnHints();

        if (returnToCamera) {
            returnToCamera = false;

            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);

            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        } else {
            reopenCamera();
        }

        routineShownIds.clear();
        productShownIds.clear();
        sessionStartMillis = 0;
        Log.debug("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * Stops any countdown; on the front step it blanks the indicators, on side steps it hides
     * them.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (isFrontStep()) {
            resetDetectIndicators();
        } else {
            setDetectIndicatorsVisible(false);
        }
    }

    /**
     * Rebuilds the adapter each time; enabled selects the expanded product mode and attaches
     * snapping, disabled detaches it.
     */
    private void setupProductMenu(boolean enabled) {
        productMenuAdapter = new ProductMenuAdapter(activity, products, enabled, SkinCareDaily.Score.ACNE, productClickListener, findStoreListener);
        productGridView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        productGridView.setAdapter(productMenuAdapter);
        if (enabled) {
            snapHelper.attach(productGridView);
        } else {
            snapHelper.attach((RecyclerView) null);
        }
    }

    /**
     * Opens the URL in the in-app web viewer; an empty URL is ignored.
     */
    private void openWebPage(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", uri);
            activity.startActivity(intent);
        }
    }

    /**
     * The first tap on a product expands the list, selects the product and scrolls to it; a tap
     * while expanded opens its action URL.
     */
    private final ProductMenuAdapter.OnProductClickListener productClickListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(final int position) {
            final Product product = productMenuAdapter.getItem(position).getProduct();
            if (!productMenuAdapter.isExpanded()) {
                YMKAcneDiagnosticEvent.create("open_product_detail").productId(product.getId()).send();
                openProductDetail();
                productMenuAdapter.setSelectedPosition(position);
                RecyclerViewUtils.scrollToPosition(productGridView, position);
            } else {
                productMenuAdapter.setSelectedPosition(position);
                YMKAcneDiagnosticEvent.create("more").productId(product.getId()).send();
                openWebPage(productMenuAdapter.getSelectedItem().getProduct().getActionUrl());
            }
        }
    };

    /**
     * Selects the product and opens its store URL.
     */
    private final ProductMenuAdapter.OnProductSelectListener findStoreListener = new ProductMenuAdapter.OnProductSelectListener() {
        @Override
        public void onProductSelect(final int position) {
            Product product = productMenuAdapter.getItem(position).getProduct();
            productMenuAdapter.setSelectedPosition(position);
            YMKAcneDiagnosticEvent.create("find_store").productId(product.getId()).send();
            openWebPage(productMenuAdapter.getSelectedItem().getProduct().getStoreUrl());
        }
    };

    /**
     * Hides the back menu, moves the brand container back and returns the list to compact mode.
     */
    private void closeProductDetail() {
        bottomLeftContainer.setTranslationX(0);
        backMenu.setVisibility(View.INVISIBLE);
        setupProductMenu(false);
    }

    /**
     * Shifts the brand container by the f_40dp dimension, shows the back menu and switches the
     * list to expanded mode.
     */
    private void openProductDetail() {
        float transX = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(transX);
        setupProductMenu(true);
    }

    private void hideTurnHints() {
        turnLeftArrow.setVisibility(View.GONE);
        turnRightArrow.setVisibility(View.GONE);
        turnLeftAnimation.setVisibility(View.GONE);
        turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skipped under low-memory restriction or when the folder yields no frames. Otherwise the
     * frames become the view background and start on the next pre-draw, after which the listener
     * removes itself.
     */
    public static void setAnimation(final ImageView view, final String dir, final boolean oneShot, final int frameInterval) {
        if (LowMemoryRestriction.isRestricted()) {
            return;
        }

        final AnimationDrawable animation = buildAnimation(dir, oneShot, frameInterval);
        if (animation != null) {
            view.setBackground(animation);
            // This pre-draw listener calls start on the next draw and then removes itself.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    animation.start();
                    return true;
                }
            });
        }
    }

    private static AnimationDrawable buildAnimation(final String dir, final boolean oneShot, final int frameInterval) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(oneShot);
        final List<Drawable> drawables = loadFrames(dir);
        if (!CollectionUtils.isEmpty(drawables)) {
            for (Drawable frame : drawables) {
                animation.addFrame(frame, frameInterval);
            }
            return animation;
        }
        return null;
    }

    /**
     * Returns null for a missing or empty folder; files are sorted by path, so file names set the
     * frame order.
     */
    private static List<Drawable> loadFrames(final String dir) {
        final File folder = new File(dir);
        if (!folder.exists())
            return null;

        final File[] files = folder.listFiles();
        if (files.length <= 0)
            return null;

        final List<File> fileList = Arrays.asList(folder.listFiles());
        Collections.sort(fileList);

        final List<Drawable> res = new ArrayList<>();
        for (final File frameFile : fileList) {
            Log.debug("AcneCameraCtrl", "animation image path:" + frameFile.getPath());
            res.add(Drawable.createFromPath(frameFile.getPath()));
        }
        return res;
    }

    /**
     * Stops the animation, recycles each bitmap frame and clears callbacks; those drawables cannot
     * be drawn again, so a new animation must come from setAnimation.
     */
    private static void releaseAnimation(final ImageView view) {
        final Drawable drawable = view.getBackground();
        if (drawable instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) drawable;
            if (animation.isRunning()) {
                animation.setVisible(false, true);
                animation.stop();
            }
            for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
                final Drawable frameDrawable = animation.getFrame(i);
                if (frameDrawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) frameDrawable).getBitmap().recycle();
                }
                frameDrawable.setCallback(null);
            }
            animation.setCallback(null);
            view.setBackground(null);
        }
    }

    /**
     * true shows the right arrow and right animation, false the left ones; frames change every 200
     * ms and loop.
     */
    private void showTurnHint(boolean back) {
        turnLeftArrow.setVisibility(back ? View.GONE : View.VISIBLE);
        turnRightArrow.setVisibility(back ? View.VISIBLE : View.GONE);
        turnLeftAnimation.setVisibility(back ? View.GONE : View.VISIBLE);
        turnRightAnimation.setVisibility(back ? View.VISIBLE : View.GONE);
        setAnimation(back ? turnRightAnimation : turnLeftAnimation, back ? rightDir : leftDir, false, 200);
    }

    private final View.OnClickListener compareToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (compareShown) {
                hideCompare();
            } else {
                showCompare();
            }
        }
    };

    /**
     * GEA shows the rounded mean over all result frames, and the other three scores show the
     * selected frame; e.g. GEA 1, 2 and 4 give round(7 / 3 = 2.33) = 2. The compare button appears
     * when that mean is at most 2 and the country code is not US.
     */
    private void updateScores() {
        int totalGea = 0;
        for (CaptureFrame captureFrame : resultFrames) {
            AcneScore g = captureFrame.getScore();
            totalGea += g.getGea();
        }

        int geaGrade = Math.round(totalGea / (float) resultFrames.size());
        AcneScore g = resultFrames.get(resultIndex).getScore();
        acneScores[AcneDaily.Score.GEA.ordinal()].setScore(geaGrade);
        acneScores[AcneDaily.Score.PIMPLE.ordinal()].setScore(g.getPimples());
        acneScores[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(g.getBlackheads());
        acneScores[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(g.getPigmentedMarks());

        if (geaGrade <= 2 && !CountryPrefs.getCountryCode().equalsIgnoreCase("US")) {
            compareButton.setVisibility(View.VISIBLE);
        } else {
            compareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Last text handed to the speech engine; speak compares against it ignoring case.
     */
    private String lastSpokenText = "";

    private void setBlurState(boolean blurState) {
        this.blurState = blurState;
    }

    /**
     * Starts the compare view, marks the button active and hides the views grouped in
     * enterDetailPage.
     */
    private void showCompare() {
        YMKAcneDiagnosticEvent.create("compare").send();

        compareShown = true;
        compareView.startCompare();
        compareView.setVisibility(View.VISIBLE);
        compareButton.setActivated(true);

        compareViews.hide();
        compareDisclaimerText.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the grouped views, then reapplies the switch-button rule for the current index.
     */
    private void hideCompare() {
        compareShown = false;
        compareView.stopCompare();
        compareView.setVisibility(View.INVISIBLE);
        compareButton.setActivated(false);

        compareViews.reset();
        updateSwitchButtons();

        compareDisclaimerText.setVisibility(View.GONE);
    }

    /**
     * Speaks only non-empty text that differs from the last spoken text, while nothing is being
     * spoken and after the tutorial; QUEUE_FLUSH replaces any queued speech.
     */
    private void speak(String msg) {
        if (!TextUtils.isEmpty(msg) && !lastSpokenText.equalsIgnoreCase(msg) && !tts.isSpeaking() && PreferenceHelper.isSkinCareTutorialShown()) {
            lastSpokenText = msg;
            this.tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Sends one event per step, chosen by the number of frames captured so far.
     */
    private void logAutoCapture() {
        if (isFrontStep()) {
            YMKAcneCamEvent.create("auto_captured_1").send();
        } else if (isLeftStep()) {
            YMKAcneCamEvent.create("auto_captured_2").send();
        } else if (isRightStep()) {
            YMKAcneCamEvent.create("auto_captured_3").send();
        }
    }

    private final List<String> routineShownIds = new ArrayList<>();
    private final List<String> productShownIds = new ArrayList<>();

    /**
     * Runs only while the product panel is visible; each product id and routine id is logged once
     * until the lists are cleared on pause or when leaving the detail page.
     */
    private void logProductShown() {
        if (productPanel.getVisibility() == View.VISIBLE) {
            for (Product product : products) {
                if (!productShownIds.contains(product.getId())) {
                    YMKAcneDiagnosticEvent.create("product_show").productId(product.getId()).send();
                    productShownIds.add(product.getId());
                }

                if (!routineShownIds.contains(product.getRoutineId())) {
                    YMKAcneDiagnosticEvent.create("product_routine_show").routineId(product.getRoutineId()).send();
                    routineShownIds.add(product.getRoutineId());
                }
            }
        }
    }

    private TextToSpeech tts;

    /**
     * Removes itself on success or failure, so it handles one account result.
     */
    private final AccountManager.AccountCallback accountListener = new AccountManager.AccountCallback() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            AccountManager.removeCallback(this);
            Log.debug("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int code) {
            AccountManager.removeCallback(this);
            Log.error("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };

    /**
     * The LiveCameraView members below are not used by this screen; they return fixed values or do
     * nothing.
     */
    @Override
    public ShoppingCartWidget getShoppingCart() {
        return null;
    }

    @Override
    public boolean isFrontFacing() {
        return false;
    }

    @Override
    public void hideCategories() {
        // Do nothing
    }

    @Override
    public final boolean isPanelShown() {
        return false;
    }

    @Override
    public final void openUri(Uri u) {
    }

    @Override
    public void openSharedUri(Uri uri) {
    }

    @Override
    public void setTabsEnabled(boolean enabled) {
    }

    /**
     * Screen off clears screenOn; screen on sets screenOn and surfaceAvailable.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceAvailable.set(true);
            } else if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                canTakePicture();
            }

            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };

    private boolean canTakePicture() {
        return !switchingCamera.get();
    }

    /**
     * Pauses, resets and restarts the elapsed timer, so stay times count from the latest page
     * change.
     */
    private void restartStopwatch() {
        if (audioFocusHelper != null) {
            audioFocusHelper.pause();
            audioFocusHelper.reset();
            audioFocusHelper.start();
        }
    }

    /**
     * Consumes every barrier touch, so views behind the barrier receive none.
     */
    private static boolean onBarrierTouch(View v, MotionEvent e, boolean fromList) {
        return true;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setPageIndex(int index) {
    }

    @Override
    public void showCategories() {
    }

    @Override
    public void applySku(SkuUnit2 sku, int category) {
    }

    @Override
    public void setPanelVisible(boolean isPanelShown) {

    }

    @Override
    public void showMessage(CharSequence msg) {

    }

    @Override
    public void setStatusIndicator(int dirty) {

    }

    @Override
    public void setProgressShown(boolean dirty) {

    }

    /**
     * Pairs a status panel with its text view, both looked up under rootView.
     */
    private class DetectIndicator {
        View panel;
        TextView text;

        DetectIndicator(int panelId, int textId) {
            panel = showFaceMessage(panelId);
            text = showFaceMessage(textId);
        }

        /**
         * Level 0 disables the panel and clears the text; 1 is plain, 2 activated, 3 selected and
         * activated, each with its own label. Any other value leaves the panel enabled with its
         * previous state and text.
         */
        public void setLevel(int level) {
            if (panel != null && text != null) {
                panel.setEnabled(true);
                if (level == 0) {
                    panel.setEnabled(false);
                    text.setText("");
                } else if (level == 1) {
                    panel.setSelected(false);
                    panel.setActivated(false);
                    text.setText(R.string.skin_care_detect_result_not_good);
                } else if (level == 2) {
                    panel.setSelected(false);
                    panel.setActivated(true);
                    text.setText(R.string.skin_care_detect_result_ok);
                } else if (level == 3) {
                    panel.setSelected(true);
                    panel.setActivated(true);
                    text.setText(R.string.skin_care_detect_result_good);
                }
            }
        }

        /**
         * Sets the same visibility on the panel and its text.
         */
        public void setVisibility(int visibility) {
            panel.setVisibility(visibility);
            text.setVisibility(visibility);
        }
    }
}
