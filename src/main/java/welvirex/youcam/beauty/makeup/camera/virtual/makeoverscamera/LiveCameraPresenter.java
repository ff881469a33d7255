/*
 * Drives the live camera screen for a host activity: it gates entry through the splash screen,
 * prepares image and SKU state, builds a LiveCameraCtrl bound to the camera surface and requests
 * camera permissions. The host forwards its lifecycle callbacks, which pass through to the control
 * only when the screen was not blocked and a control exists. startCamera must run before the
 * lifecycle callbacks, handleIntent and hideCamera can reach the control. showCamera and
 * hideCamera switch the control between active and inactive and show or hide the root view.
 * navigateBack, reached through the control's back listener, picks the next screen from intent
 * extras before finishing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.UserIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.request.UriRequestBuilder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.BenchmarkResultEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequester;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExceptionHandlerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;

public class LiveCameraPresenter {
    /**
     * Passed to LiveCameraCtrl as its back listener, so the control's back action runs
     * navigateBack.
     */
    private final CameraCtrl.Listener backHandler = () -> LiveCameraPresenter.this.navigateBack();
    private FragmentActivity activity;
    private UriRequestBuilder appIndexer;
    private UriRequestBuilder.Request appIndexAction;
    /**
     * Set by startCamera; while true, onStart, onResume, onPause, onStop and onDestroy leave the
     * control alone.
     */
    private boolean blocked;
    private GPUImageCameraView cameraView;
    private LiveCameraCtrl liveCameraCtrl;
    /**
     * Holds resumeLiveCamera; navigateBack and onDestroy disarm it.
     */
    private ExceptionHandlerActivity.UnexpectedTerminationHelper pendingTask;
    private BaseFragmentActivity.Support support;
    private View rootView;

    public LiveCameraPresenter(FragmentActivity activity, View rootView) {
        this.activity = activity;
        support = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    public void setShoppingCart(ShoppingCartWidget cart) {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.setShoppingCartWidget(cart);
        }
    }

    private void setPendingTask(Runnable runnable) {
        // The earlier helper is disarmed before the field is overwritten and its reference is
        // lost.
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UnexpectedTerminationHelper(runnable);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.disarm();
        }
    }

    public void startCamera() {
        // When the app is not ready or launch is not allowed, the activity finishes and no control
        // is created, so every later lifecycle callback is skipped.
        this.blocked = !SplashActivity.isReady(activity) || !SplashActivity.isLaunchAllowed(activity);
        if (this.blocked) { // through the splash screen, which opens this screen again once the app is ready
            activity.startActivity(new Intent(activity, SplashActivity.class).putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", activity.getIntent()));
            activity.finish();
            return;
        }


        BeautyCircleManager.initialize();
        // Fetches the full makeup item tree with empty consumers for both items and errors; the
        // subscription is handed to the support to hold.
        support.addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        SkuRequester.initialize();
        applySkuFromIntent();
        // The image id -7 is tied to the camera view: its old image is released and the image
        // states are cleared, then the id goes to -1 and on to -7 with the path "cameraView", all
        // before the control is built.
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-7L, (UUID) null);
        setPendingTask(LiveCameraPresenter.this::resumeLiveCamera);
        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        liveCameraCtrl = new LiveCameraCtrl(activity, support, activity.getWindow().getDecorView(), cameraView, backHandler);
        // The control starts inactive; only showCamera activates it and starts the preview.
        liveCameraCtrl.setActive(false);
        liveCameraCtrl.init();
        // Registered as the surface callback after init; onDestroy removes it before destroying
        // the control.
        cameraView.getHolder().addCallback(liveCameraCtrl);
        appIndexer = UriRequestBuilder.create();
        // This app-indexing request is submitted in onResume and retried in onPause.
        appIndexAction = appIndexer.newRequest(Uri.parse("android-app://" + activity.getApplicationContext().getPackageName() + "/ymk/" + ResourceUtils.getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"), ResourceUtils.getString(R.string.appindex_title_makeupcam), "Glam Lens  - Style Lab");
        EventHelper.setActive(false);
        YMKLiveCamEvent.setCaptured(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        trackQuickLaunch();

        // Permissions are requested last; on completion CameraCtrl handles the outcome, and errors
        // go to the main scheduler's error consumer.
        final PermissionRequest permissionRequest = buildPermissionFlow().build();
        permissionRequest.request().subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
            @Override
            public void onComplete() {
                CameraCtrl.handlePermissionResult(activity, permissionRequest);
            }
        }, MainScheduler.ERROR_CONSUMER);
    }


    private void resumeLiveCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.resetCamera();
        }
    }

    private PermissionRequest.FlowBuilder buildPermissionFlow() {
        PermissionRequest.FlowBuilder flow = PermissionHelper.builder(activity, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions());
        // A deep-link launch finishes the activity when permission is denied; any other launch
        // falls back to LauncherActivity.
        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            flow.finishOnDenied();
        } else {
            flow.fallbackActivity(LauncherActivity.class);
        }
        return flow;
    }

    private static void trackQuickLaunch() {
        // Reports the GPU and CPU benchmark figures only when a benchmark is done and its result
        // is pending, then marks the result reported.
        if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone() && QuickLaunchPreferenceHelper.QuickLaunchHelper.isResultPending()) {
            BenchmarkResultEvent.newBuilder().setGpuFps(QuickLaunchPreferenceHelper.QuickLaunchHelper.getGpuBenchmark()).setCpuFps(QuickLaunchPreferenceHelper.QuickLaunchHelper.getCpuBenchmark()).send();
            QuickLaunchPreferenceHelper.QuickLaunchHelper.markResultReported();
        }
    }

    private void navigateBack() {
        cancelPendingTask();
        Intent intent = activity.getIntent();
        if (intent != null) {
            // BACK_TARGET_FINISH wins over everything else: the activity just finishes.
            if (intent.getBooleanExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
                activity.finish();
                return;
            }
            Class tagetClass = (Class) intent.getSerializableExtra(ResourceUtils.getString(R.string.BACK_TARGET_CLASS));
            if (tagetClass != null) {
                activity.startActivity(new Intent(activity.getApplicationContext(), tagetClass));
                activity.finish();
                return;
            } else if (ActivityLauncher.launchBackTarget(activity)) {
                return;
            }
        }

        // With no intent target, a sender intent is returned to; otherwise LauncherActivity opens
        // unless a download is pending, in which case nothing is started and the activity simply
        // finishes.
        if (IntentSenderHelper.hasSenderIntent(activity)) {
            activity.startActivity(IntentSenderHelper.createReturnIntent(activity));
        } else if (DownloadUseUtils.getPendingDownload(activity) == null) {
            activity.startActivity(new Intent(activity.getApplicationContext(), LauncherActivity.class));
        }
        activity.finish();
    }

    private void applySkuFromIntent() {
        Intent intent = this.activity.getIntent();
        // Local SKUs are refreshed for the current user id before any SKU type in the intent is
        // given priority.
        SkuManager2.getInstance().refreshLocalSkus(Collections.singleton(UserIdProvider.getUserId()));
        if (!(intent == null || intent.getStringExtra("SkuType") == null)) {
            // The intent's SkuType is mapped through BeautyMode's deep-link type to a feature
            // type, and that name is given priority.
            SkuManager2.getInstance().prioritizeSkuAsync(BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType")).getFeatureType().toString());
        }
    }

    public void onResume() {
        // App indexing is cancelled and then resubmitted with the same request on each resume.
        if (!this.blocked && this.liveCameraCtrl != null) {
            this.liveCameraCtrl.resume();
            if (this.appIndexer != null) {
                this.appIndexer.cancel();
                this.appIndexer.submit(this.appIndexAction);
            }
        }
    }

    public void onStart() {
        if (!this.blocked && this.liveCameraCtrl != null) {
            recordSource();
            // Nothing starts until the control reports it is initialized.
            if (liveCameraCtrl.isInitialized()) {
                liveCameraCtrl.prepareResume();
                // When no benchmark has run yet, the benchmark activity opens and the camera is
                // not started on this pass.
                if (!launchGpuBenchmark()) {
                    liveCameraCtrl.start();
                }
                // Image states are kept when a redirect page or an event intent is present, and
                // cleared otherwise.
                if (!CameraRedirectPageUnit.hasRedirectPage(this.activity) && !EventUnit.isEventIntent(this.activity.getIntent())) {
                    StatusManager.getInstance().clearImageStates();
                }
            }
        }
    }

    private boolean launchGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
            return false;
        }
        Intent intent = new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        // Request code 999 identifies the benchmark result; the trigger source goes as the ordinal
        // of Source.CAMERA.
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordSource() {
        YMKLiveCamEvent.Source.updateFromIntent(activity.getIntent());
    }

    public void onStop() {
        if (!this.blocked && this.liveCameraCtrl != null) {
            this.liveCameraCtrl.stop();
        }
    }

    public void onPause() {
        if (!this.blocked && this.liveCameraCtrl != null) {
            this.liveCameraCtrl.pause();
            if (this.appIndexer != null) {
                // The request is retried and the indexer then reset, mirroring the cancel and
                // submit in onResume.
                this.appIndexer.retry(this.appIndexAction);
                this.appIndexer.reset();
            }
        }
    }

    public void onDestroy() {
        // The pending task is disarmed even on a blocked screen; the control itself is released
        // only when it was created.
        cancelPendingTask();
        if (!this.blocked && this.liveCameraCtrl != null) {
            cameraView.getHolder().removeCallback(liveCameraCtrl);
            this.liveCameraCtrl.destroy();
            this.liveCameraCtrl = null;
        }
    }

    private void showCamera() {
        // Runs only while inactive, so repeated calls reset and start the preview once until
        // hideCamera makes the control inactive again.
        if (liveCameraCtrl != null && !liveCameraCtrl.isActive()) {
            liveCameraCtrl.resetCamera();
            liveCameraCtrl.setActive(true);
            liveCameraCtrl.startPreview();
            this.rootView.setVisibility(View.VISIBLE);
        }
    }

    public void handleIntent(Intent intent) {
        // launchedWithSku comes from "LiveCameraMode" and launchedFromCamera from "SponsoredMode".
        liveCameraCtrl.launchedWithSku = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.launchedFromCamera = intent.getBooleanExtra("SponsoredMode", false);
        SkuUnit2.setSelectedSkuGuid(intent.getStringExtra("extra_sku_guid"));
        if (liveCameraCtrl.launchedFromCamera) {
            String extraSkuType = intent.getStringExtra("extra_sku_type");
            String extraSkuGuid = intent.getStringExtra("extra_sku_guid");
            String extraSkuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            String extraLookGuid = intent.getStringExtra("extra_look_guid");
            // The incoming extras are copied into the activity's own intent, with the look GUID
            // stored under both "guid" and "Guid", before the SKU state is cleared and reloaded.
            activity.getIntent().putExtra("SponsoredMode", intent.getBooleanExtra("SponsoredMode", false)).putExtra("version", String.valueOf(TemplateConsts.toVersion("38.0"))).putExtra("SkuGuid", extraSkuGuid).putExtra("SkuItemGuid", extraSkuItemGuid).putExtra("SkuType", extraSkuType).putExtra("guid", extraLookGuid).putExtra("Guid", extraLookGuid);
            liveCameraCtrl.clearSkuState();
            liveCameraCtrl.reloadSku();
        } else {
            liveCameraCtrl.handleIntent(intent);
        }
        // The camera is shown on every path once the intent has been applied.
        showCamera();
    }

    public void hideCamera() {
        if (liveCameraCtrl != null) {
            // Resets the camera, deactivates it and removes the root view from layout; the control
            // itself stays alive until onDestroy.
            liveCameraCtrl.resetCamera();
            liveCameraCtrl.setActive(false);
            this.rootView.setVisibility(View.GONE);
        }
    }
}
