/*
 * Runs the camera screen for a video consultation meeting, with a CameraCtrl driving the
 * GPUImageCameraView surface. onCreate decides once whether the whole lifecycle is skipped,
 * sending the user home if the feature is disabled or no MeetingInfo was passed. Otherwise it
 * resets the shared StatusManager state under its own key, wires the camera controller and the
 * app-index request, and asks for camera permissions. Each later lifecycle, key and back callback
 * forwards to the matching CameraCtrl call unless skipLifecycle is set. onDestroy releases the
 * consultation and camera resources, and cameraCtrlListener picks where back navigation lands,
 * from intent extras.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.cyberlink.clrtc.util.DeviceCapability;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UserIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.request.UriRequestBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.BenchmarkResultEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExceptionHandlerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveMakeupDataProvider;

@SuppressWarnings({"ConstantConditions", "CanBeFinal"})
public class VideoConsultationActivity extends ExceptionHandlerActivity {
    private GPUImageCameraView cameraView;
    private CameraCtrl cameraCtrl;
    // Set once in onCreate; when true, every lifecycle and input callback only calls super,
    // because cameraCtrl and cameraView were never created.
    private boolean skipLifecycle;
    private UriRequestBuilder appIndexClient;
    private UriRequestBuilder.Request appIndexAction;
    // Passed to StatusManager.setKey in onCreate so this screen's image state is kept under its
    // own key; onDestroy calls StatusManager.resetKey.
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";

    static {
        // Runs once when the class is loaded, before any instance's onCreate, so device
        // capabilities from the raw devices_list resource are ready before the camera is built.
        DeviceCapability.init(AppContext.getContext(), R.raw.devices_list);
    }

    // Used when onCreate rejects a launch; the home screen is started before this activity
    // finishes.
    private void exitActivity() {
        ActivityLauncher.launchHome(this);
        finish();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        // Skips the lifecycle unless the splash reports ready and launch allowed; both must be
        // true.
        skipLifecycle = !(SplashActivity.isReady(this) && SplashActivity.isLaunchAllowed(this));
        if (skipLifecycle) {
            // Android requires super.onCreate on every path, including each early return; passing
            // null drops any saved state, so the screen always starts fresh.
            super.onCreate(null);
            return;
        }
        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        // not supported feature, close normally, while NOP in VideoConsultationUtility
        if (!VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.VideoConsultLog.error("VideoConsultationActivity", "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            // Calling finish inside onCreate makes Android go straight to onDestroy, so onStart
            // and onResume never run with a null cameraCtrl even though skipLifecycle is false.
            exitActivity();
            return;
        }
        // invalid input
        if (meetingInfo == null) {
            VideoConsultationUtility.VideoConsultLog.error("VideoConsultationActivity", "enter VideoConsultationActivity, but MeetingInfo is null");
            super.onCreate(null);
            exitActivity();
            return;
        }
        BeautyCircleManager.initialize();

        super.onCreate(null);
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onCreate");

        widget.utility.WindowHelper.setup(getWindow());
        support.setTransparentWindow(true);
        setContentView(R.layout.activity_video_consultation);

        SkuManager2.getInstance().refreshLocalSkus(Collections.singleton(UserIdProvider.getUserId()));
        ViewEngine.getInstance().releaseImage(-12);
        // The key is set before the clears and image ids below so they apply to this screen's
        // state, and the steps run in the order shown.
        StatusManager.setKey(statusManagerKey);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1, null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-12, null);

        // The null check is needed because the handler is registered before cameraCtrl is
        // assigned, and onDestroy sets cameraCtrl back to null.
        setCrashHandler(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.recoverFromCrash();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // The last argument is true only when meetingInfo.type equals 2.
        cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraCtrlListener, meetingInfo.type == 2);
        cameraCtrl.init();
        // Registers cameraCtrl for surface holder callbacks; onDestroy removes it before releasing
        // the controller.
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexClient = UriRequestBuilder.create();
        appIndexAction = appIndexClient.newRequest(
                Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam)),
                getResources().getString(R.string.appindex_title_makeupcam),
                "Youcam Beauty  - Makeover Studio");

        // Sets the analytics state for this screen: the event helper and live-cam events are
        // switched off, and apply events are reset with live cam as source and page.
        EventHelper.setActive(false);
        YMKLiveCamEvent.setEnabled(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        applyQuickLaunch();

        // When permissions are granted the result goes to CameraCtrl.handlePermissionResult;
        // errors from the flow go to MainScheduler.ERROR_CONSUMER.
        final PermissionRequest permissionRequest = createPermissionRequest().build();
        permissionRequest.request()
                .subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.handlePermissionResult(VideoConsultationActivity.this, permissionRequest);
                    }
                }, MainScheduler.ERROR_CONSUMER);

        // The extra is put on this activity's own intent after cameraCtrl.init has run, so only
        // code that reads getIntent later sees it.
        VideoConsultationActivity.this.getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    // goBackAndFinish checks, in order: the BACK_TARGET_FINISH extra (just finish), the
    // BACK_TARGET_CLASS extra (start that class, then finish), ActivityLauncher.launchBackTarget,
    // a sender return intent, and finally the launcher.
    private final CameraCtrl.Listener cameraCtrlListener = new CameraCtrl.Listener() {
        @Override
        public void goBackAndFinish() {
            // Cancelled first so crash recovery cannot run while the screen is being left.
            cancelCrashHandler();

            Intent i = getIntent();
            if (i != null) {
                boolean backTargetFinish = i.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false);
                if (backTargetFinish) {
                    VideoConsultationActivity.this.finish();
                    return;
                }
                Class<?> back_target_class = (Class<?>) i.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (back_target_class != null) {
                    Intent launchIntent = new Intent(getApplicationContext(), back_target_class);
                    startActivity(launchIntent);
                    VideoConsultationActivity.this.finish();
                    return;
                } else if (ActivityLauncher.launchBackTarget(VideoConsultationActivity.this)) {
                    return;
                }
            }

            if (IntentSenderHelper.hasSenderIntent(VideoConsultationActivity.this)) {
                startActivity(IntentSenderHelper.createReturnIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getPendingDownload(VideoConsultationActivity.this) == null) {
                Intent launchIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(launchIntent);
            }
            VideoConsultationActivity.this.finish();
        }
    };

    // Called on every onResume, so a replaced intent from handleNewIntent updates the source.
    private void trackLiveCamSource() {
        YMKLiveCamEvent.Source.updateFromIntent(getIntent());
    }

    private static void applyQuickLaunch() {
        // Sends the benchmark result at most once: markResultReported runs after send, so later
        // calls no longer find a pending result.
        if (QuickLaunchHelper.isBenchmarkDone() && QuickLaunchHelper.isResultPending()) {
            BenchmarkResultEvent.newBuilder()
                    .setCpuFps(QuickLaunchHelper.getCpuBenchmark())
                    .setGpuFps(QuickLaunchHelper.getGpuBenchmark())
                    .send();
            QuickLaunchHelper.markResultReported();
        }
    }

    private PermissionRequest.FlowBuilder createPermissionRequest() {
        final PermissionRequest.FlowBuilder builder = PermissionHelper.builder(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions());
        // A deep-link launch finishes when permission is denied; any other launch falls back to
        // LauncherActivity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.finishOnDenied();
        } else {
            builder.fallbackActivity(LauncherActivity.class);
        }
        return builder;
    }

    @Override
    protected void onStart() {
        if (skipLifecycle) {
            super.onStart();
            return;
        }

        super.onStart();
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onStart");
        // cameraCtrl is non-null here because the early-exit paths of onCreate finish before
        // onStart.
        cameraCtrl.start();

        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.submit(appIndexAction);
        }
    }

    @Override
    @SuppressWarnings("WrongConstant")
    protected void onResume() {
        if (skipLifecycle) {
            super.onResume();
            return;
        }

        super.onResume();
        trackLiveCamSource();
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onResume");

        Globals.getInstance().setPausedPage((String) null);
        boolean finalOpen = cameraCtrl.isInitialized();

        // If the controller is not initialized, resume, preview and the image-state updates below
        // are all skipped.
        if (!finalOpen) {
            return;
        }
        cameraCtrl.resume();

        // When the benchmark is launched the preview is not started; onActivityResult handles its
        // result under request code 999.
        boolean launchBenchmarkActivity = launchBenchmarkIfNeeded();
        if (!launchBenchmarkActivity) {
            cameraCtrl.startPreview();
        }

        StatusManager.getInstance().setImagePath("cameraView");

        // Image states are cleared only when there is no redirect page and the intent is not an
        // event intent.
        if (!CameraRedirectPageUnit.hasRedirectPage(this) && !EventUnit.isEventIntent(getIntent())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    protected void onPause() {
        if (skipLifecycle) {
            super.onPause();
            return;
        }
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onPause");

        // The camera is paused before the paused-page marker is set and super runs; onResume sets
        // the marker back to null.
        cameraCtrl.pause();

        Globals.getInstance().setPausedPage("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (skipLifecycle) {
            super.onStop();
            return;
        }
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onStop");
        cameraCtrl.stop();

        if (appIndexClient != null) {
            // The pending app-index request is retried before the client is reset.
            appIndexClient.retry(appIndexAction);
            appIndexClient.reset();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.VideoConsultLog.info("VideoConsultationActivity", "onDestroy");
        // These run before the skip check, so they happen for every instance, including skipped
        // ones.
        StatusManager.resetKey();
        LiveMakeupDataProvider.retainCurrentSkus();

        if (skipLifecycle) {
            super.onDestroy();
            return;
        }

        // finally makes sure the surface callback is removed and the camera released even if the
        // consultation release throws. The null checks cover onCreate exiting early, for example
        // with no MeetingInfo, where neither view nor controller was made.
        if (VideoConsultationUtility.isEnabled()) {
            try {
                VideoConsultationUtility.getInstance().release();
            } finally {
                if (cameraView != null) {
                    cameraView.getHolder().removeCallback(cameraCtrl);
                }

                if (cameraCtrl != null) {
                    cameraCtrl.release();
                    // Nulling the field also makes the crash handler's Runnable skip recovery from
                    // here on.
                    cameraCtrl = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (skipLifecycle) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (skipLifecycle) {
            return super.onKeyUp(keyCode, event);
        }
        // cameraCtrl sees the key first; if it returns true the event is consumed and super is not
        // called.
        return cameraCtrl.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (skipLifecycle) {
            super.handleBackPress();
            return;
        }

        // super's back handling runs only when cameraCtrl.handleBack returns true.
        if (cameraCtrl.handleBack()) {
            super.handleBackPress();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.info("VideoConsultationActivity", "NewIntent");

        // super.onNewIntent is called before the skip check, so it runs for skipped instances too.
        super.onNewIntent(intent);
        if (skipLifecycle) {
            return;
        }

        // Permissions are requested again for each new intent, and handleNewIntent runs only after
        // they are granted.
        final PermissionRequest permissionRequest = createPermissionRequest().build();
        permissionRequest.request().subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.handlePermissionResult(VideoConsultationActivity.this, permissionRequest);
                handleNewIntent(intent);
            }
        }, MainScheduler.ERROR_CONSUMER);
    }

    private void handleNewIntent(Intent intent) {
        boolean ignoreOnNewIntent = intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false);
        // With IGNORE_ON_NEW_INTENT set, the current intent is kept and cameraCtrl is not told.
        if (ignoreOnNewIntent) {
            return;
        }
        // Replacing the intent first means later getIntent reads, such as trackLiveCamSource and
        // goBackAndFinish, see the new extras.
        setIntent(intent);
        cameraCtrl.handleNewIntent();
    }

    @Override
    @SuppressWarnings("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (skipLifecycle) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.debug("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 48166: {
                if (resultCode == RESULT_OK) {
                    // With request 48166 and RESULT_OK, the activity finishes after a 2000 ms
                    // delay, and only if the permission check then passes.
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.forActivity(VideoConsultationActivity.this).pass()) {
                                VideoConsultationActivity.this.finish();
                            }
                        }
                    }, 2000);
                }
                break;
            }
            // GPU benchmark started by launchBenchmarkIfNeeded()
            case 999: {
                // Any result other than RESULT_OK leaves the screen through the same back routing
                // as the camera controller uses.
                if (resultCode != RESULT_OK) {
                    cameraCtrlListener.goBackAndFinish();
                }
                break;
            }
        }
    }

    // Returns true only when the benchmark activity was started; once QuickLaunchHelper reports
    // the benchmark done, it returns false and onResume starts the preview.
    private boolean launchBenchmarkIfNeeded() {
        if (QuickLaunchHelper.isBenchmarkDone()) {
            return false;
        }
        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }
}
