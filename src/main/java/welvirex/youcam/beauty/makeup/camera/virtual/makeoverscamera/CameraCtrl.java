package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionRequest;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;

import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.EventHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActivityExtras;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.share.SharePhotoDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultBaseUI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultationPresenter;

/**
 * The live makeup camera controller: which camera a launch asks for (read off the launching
 * intent), the permissions every camera screen asks for, and what it does once they are answered.
 */
public class CameraCtrl extends CameraModeCtrl implements LiveCategoryCtrl.CategoryListener, LiveCameraView {
    private static final String TAG = "CameraCtrl";

    /** Whether the camera is open and its preview runs. */
    protected static final class CameraState {
        private boolean opened;
        private boolean previewing;

        public boolean isReady() {
            return opened && previewing;
        }
    }

    /** Takes the photo at once (no countdown is set). */
    public static class ShotAndCountdownTimer {
        void shoot(Runnable shot) {
            shot.run();
        }
    }

    protected final FragmentActivity activity;
    protected final MakeoverScreen baseSupport;
    protected final SessionProvider accountHoldSupport;
    protected final View rootView;
    protected final GPUImageCameraView cameraGLSurfaceView;
    protected final Listener cameraCtrlListener;
    protected final CameraState cameraState = new CameraState();
    protected View topPanel;
    protected View bottomPanel;
    protected ShotAndCountdownTimer shotTimer;

    private CameraController cameraController;
    /** The category strip and its panels; the video consultation sets its categories. */
    public LiveCategoryCtrl categoryPanel;
    private Camera camera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean surfaceReady;
    private boolean resumed;
    private boolean initialized;
    private boolean allowCaptureVideo;
    private boolean allowLookOption;
    /** The video consultation's call screen: its controls are the call's, none of the live camera's. */
    private boolean consultation;
    private VideoConsultBaseUI consultationUI;
    /** The panel the camera showed last. */
    private LiveBaseFragment shownPanel;

    public CameraCtrl(FragmentActivity activity, MakeoverScreen baseSupport, SessionProvider accountHoldSupport,
            View rootView, GPUImageCameraView cameraGLSurfaceView, Listener cameraCtrlListener) {
        this.activity = activity;
        this.baseSupport = baseSupport;
        this.accountHoldSupport = accountHoldSupport;
        this.rootView = rootView;
        this.cameraGLSurfaceView = cameraGLSurfaceView;
        this.cameraCtrlListener = cameraCtrlListener;
    }

    /**
     * The video consultation's camera. Teach mode (the consultant leads the call) changes the
     * call screen's panels, which read it from the meeting; the camera runs the same either way.
     */
    public CameraCtrl(FragmentActivity activity, MakeoverScreen baseSupport, View rootView,
            GPUImageCameraView cameraGLSurfaceView, Listener cameraCtrlListener, boolean teachMode) {
        this(activity, baseSupport, null, rootView, cameraGLSurfaceView, cameraCtrlListener);
        consultation = true;
    }

    @Override
    public void init() {
        cameraController = new CameraController(cameraGLSurfaceView, activity, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);
        initViews();
        createShotTimer();
        categoryPanel = new LiveCategoryCtrl(rootView, this, activity);
        categoryPanel.selectTabCategory(getTabCategory()); // the strip marks the tab of the launch's category (the hair cam's HAIR)
        categoryPanel.setListener(this);
        // The strip picked the launch's tab before this listened: the launch's category opens now.
        if (!categoryPanel.getTabCategories().isEmpty()) {
            showPanel(categoryPanel.getPanel(getLiveCategory(), false));
        }
        // A launch that names a look (a look link's guid, an AI cam poster's Guid) puts it on the camera.
        String look = ActivityExtras.getString(activity, "guid", ActivityExtras.getString(activity, "Guid", ""));
        if (!look.isEmpty()) {
            PanelEffectHelper.applyLook(this, look).subscribe(() -> { }, error -> Log.error(TAG, "launch look " + look, error));
        }
        if (consultation) {
            // the call's UI: it takes the screen's back presses through the activity's callback
            consultationUI = new VideoConsultationPresenter((BaseFragmentActivity) activity, this);
        }
        initialized = true;
    }

    protected void initViews() {
        if (consultation) {
            return;
        }
        topPanel = rootView.findViewById(R.id.cameraTopPanel);
        bottomPanel = rootView.findViewById(R.id.cameraBottomPanel);
        rootView.findViewById(R.id.cameraShotButton).setOnClickListener(baseSupport.busyController().wrap(v -> takePhoto()));
        rootView.findViewById(R.id.cameraBackButton).setOnClickListener(v -> cameraCtrlListener.goBackAndFinish());
        rootView.findViewById(R.id.cameraSwitchButton).setOnClickListener(v -> switchCamera());
        rootView.findViewById(R.id.cameraResetEffectIcon).setOnClickListener(v -> resetEffects());
    }

    protected void applyInsets(View view, Rect rect) {
        if (view != null && rect != null) {
            view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    protected void setButtonsClickable(boolean allowClick) {
        updateButtons(true, allowClick);
    }

    /** Shows the shot and switch buttons as enabled or not, and lets them take clicks or not. */
    protected void updateButtons(boolean enabled, boolean clickable) {
        if (consultation) {
            return;
        }
        for (int id : new int[]{R.id.cameraShotButton, R.id.cameraSwitchButton}) {
            View button = rootView.findViewById(id);
            button.setEnabled(enabled || clickable);
            button.setClickable(clickable);
        }
    }

    @Override
    public boolean isCameraReady() {
        return camera != null && cameraState.isReady();
    }

    protected void createShotTimer() {
        shotTimer = new ShotAndCountdownTimer();
    }

    /** The GL canvas must lie inside the drawn range, with non-negative offsets. */
    protected boolean isCanvasRangeValid(Range<Float> openGLCanvasRectRange, int glImageOffsetX, int glImageOffsetY) {
        return openGLCanvasRectRange != null && glImageOffsetX >= 0 && glImageOffsetY >= 0
                && openGLCanvasRectRange.contains(0f) && openGLCanvasRectRange.contains(1f);
    }

    public void release() {
        closeCamera();
        if (cameraController != null) {
            cameraController.getMakeupCtrl().release();
        }
    }

    /** The live cam records photos only; the video camera (LivePreviewActivity) records video. */
    public boolean isVideoCaptureSupported() {
        return isVideoCam(activity.getIntent());
    }

    /** Set by the shown panel: whether the shot button may record video for its feature. */
    public void setAllowCaptureVideo(boolean allow) {
        allowCaptureVideo = allow;
    }

    /** Set by the shown panel: whether the look option (save as look) is offered. */
    public void setAllowLookOption(boolean allow) {
        allowLookOption = allow;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void start() {
    }

    @Override
    public void prepareResume() {
        LiveMakeupCtrl.resetLiveMakeup();
    }

    @Override
    public void resume() {
        resumed = true;
        cameraController.getMakeupCtrl().resume();
        openCameraIfReady();
    }

    @Override
    public void pause() {
        resumed = false;
        cameraController.getMakeupCtrl().pause();
        closeCamera();
    }

    @Override
    public void stop() {
        cameraController.getMakeupCtrl().stop();
    }

    @Override
    public void destroy() {
        release();
        initialized = false;
    }

    @Override
    public void recoverFromCrash() {
        closeCamera();
        LiveMakeupCtrl.resetLiveMakeup();
    }

    @Override
    public boolean handleBack() {
        if (consultation) {
            return true; // the screen hands it on to the call's UI
        }
        cameraCtrlListener.goBackAndFinish();
        return false;
    }

    @Override
    public boolean handleKeyDown(int keyCode, android.view.KeyEvent event) {
        return keyCode == android.view.KeyEvent.KEYCODE_CAMERA || isShutterKey(keyCode);
    }

    @Override
    public boolean handleKeyUp(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_CAMERA || isShutterKey(keyCode)) {
            takePhoto();
            return true;
        }
        return false;
    }

    @Override
    public void handleNewIntent() {
        categoryPanel.selectLiveCategory(getLiveCategory());
    }

    @Override
    public LiveCategoryCtrl getPanelCtrl() {
        return categoryPanel;
    }

    /** The category the launch names: the hair cam's hair, else its SKU's feature (getLaunchSku), as LiveCategoryCtrl resolves it. */
    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        if (isHairCam(activity.getIntent())) {
            return LiveCategoryCtrl.LiveCategory.HAIR;
        }
        SkuTemplateUtils.SkuTryItUrl sku = getLaunchSku(activity);
        return LiveCategoryCtrl.LiveCategory.resolve(sku == null ? com.pf.ymk.model.BeautyMode.UNDEFINED : SkuTemplateUtils.toBeautyMode(sku.type),
                activity.getIntent(), ActivityExtras.getString(activity, "subType", ""), sku == null ? "" : sku.skuGuid);
    }

    /**
     * The SKU item a camera's launch names: a try-it link's (URL_CONTENT), else the SkuType, SkuGuid, SkuItemGuid and
     * SkuSubitemGuid extras' (a barcode, an edit panel), else the live camera's extra_sku_type, _guid and _item_guid;
     * null when it names none.
     */
    public static SkuTemplateUtils.SkuTryItUrl getLaunchSku(Activity activity) {
        SkuTemplateUtils.SkuTryItUrl tryIt = SkuTemplateUtils.getSkuTryItUrl(activity);
        boolean live = ActivityExtras.getString(activity, "SkuType", "").isEmpty(); // then the live camera's extras
        String type = ActivityExtras.getString(activity, live ? "extra_sku_type" : "SkuType", "");
        if (tryIt != null || type.isEmpty()) {
            return tryIt;
        }
        String item = ActivityExtras.getString(activity, live ? "extra_sku_item_guid" : "SkuItemGuid", "");
        String subItem = ActivityExtras.getString(activity, "SkuSubitemGuid", "");
        return new SkuTemplateUtils.SkuTryItUrl(type, ActivityExtras.getString(activity, live ? "extra_sku_guid" : "SkuGuid", ""),
                SkuTemplateUtils.buildShoppingUrl(type, item, subItem), SkuTemplateUtils.buildPreviewUrl(type, item, subItem));
    }

    @Override
    public void onPanelClosed() {
    }

    @Override
    public YMKLiveCamEvent.Mode getEventMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public ApplyEffectCtrl getApplyEffectCtrl() {
        return cameraController.getApplyEffectCtrl();
    }

    @Override
    public boolean isVideoMode() {
        return isVideoCaptureSupported();
    }

    @Override
    public boolean isTransparentMode() {
        return rootView.getHeight() > 0 && cameraGLSurfaceView.getHeight() >= rootView.getHeight();
    }

    @Override
    public boolean isStarted() {
        return camera != null && resumed;
    }

    @Override
    public void showHint(String hint) {
        Toast.makeText(activity, hint, Toast.LENGTH_SHORT).show();
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    // LiveCameraView: what the looks and effects panels ask of the camera they are shown over.
    @Override
    public void applySku(SkuUnit2 sku, int position) {
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return getEventMode();
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return getLiveCategory().getTabCategory();
    }

    @Override
    public ShoppingCartWidget getShoppingCart() {
        return getShoppingCartWidget();
    }

    @Override
    public boolean isLiveMode() {
        return true;
    }

    @Override
    public boolean isFrontFacing() {
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isPanelShown() {
        return bottomPanel != null && bottomPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setPanelVisible(boolean visible) {
        if (bottomPanel != null) {
            bottomPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void hideCategories() {
    }

    @Override
    public void showCategories() {
    }

    @Override
    public void setPageIndex(int index) {
    }

    @Override
    public void setTabsEnabled(boolean enabled) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void showMessage(CharSequence message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setProgressShown(boolean shown) {
    }

    @Override
    public void setStatusIndicator(int res) {
    }

    @Override
    public void openUri(Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void openSharedUri(Uri uri) {
        openUri(uri);
    }

    /** Tells the user which look was put on. */
    public void setLookName(String lookName) {
        if (lookName != null && !lookName.isEmpty()) {
            showHint(lookName);
        }
    }

    /** A category picked in the strip opens its panel in the panel area. */
    @Override
    public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory category) {
        showPanel(categoryPanel.getPanel(category, true));
    }

    /**
     * A makeup category picked on the makeup tab: where the strip lists tabs rather than the
     * categories, the category's panel is opened here.
     */
    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        super.selectCategory(category);
        if (!categoryPanel.getTabCategories().isEmpty()) {
            onLiveCategorySelected(category);
        }
    }

    /**
     * A tab opens its category's panel; the makeup tab, whose categories the strip lists, shows the
     * default panel until one is picked.
     */
    @Override
    public void onTabCategorySelected(LiveCategoryCtrl.TabCategory tabCategory) {
        LiveCategoryCtrl.LiveCategory shown = LiveCategoryCtrl.LiveCategory.NONE;
        if (tabCategory != LiveCategoryCtrl.TabCategory.MAKEUP) {
            for (LiveCategoryCtrl.LiveCategory category : LiveCategoryCtrl.LiveCategory.values()) {
                if (category.getTabCategory() == tabCategory) {
                    shown = category;
                    break;
                }
            }
        }
        showPanel(categoryPanel.getPanel(shown, true));
    }

    /**
     * A panel's close button: the makeup tab is marked and its feature list shown. From another tab the strip's
     * selection shows it; a tap on the marked makeup tab shows nothing, so the list is shown here then.
     */
    public void closePanel() {
        LiveBaseFragment open = shownPanel;
        categoryPanel.selectTabCategory(LiveCategoryCtrl.TabCategory.MAKEUP);
        if (shownPanel == open) {
            onTabCategorySelected(LiveCategoryCtrl.TabCategory.MAKEUP);
        }
    }

    private void showPanel(LiveBaseFragment panel) {
        if (panel == null || activity.isFinishing()) {
            return;
        }
        shownPanel = panel;
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        if (shown instanceof LiveBaseFragment) {
            ((LiveBaseFragment) shown).onPanelHidden(); // the panel that leaves runs its hide hooks
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.cameraPanelContainer, panel, panel.getPanelTag())
                .commitAllowingStateLoss();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCameraIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }

    private void openCameraIfReady() {
        if (!surfaceReady || !resumed || camera != null) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            if (camera == null) {
                return;
            }
            // The frames go to the engine alone.
            BaseCameraCtrl.startPreview(camera, cameraId, cameraController.getMakeupCtrl(), frame -> {
            });
            cameraState.opened = true;
            cameraState.previewing = true;
            setButtonsClickable(true);
        } catch (RuntimeException e) {
            Log.error(TAG, "open camera", e);
            closeCamera();
        }
    }

    /** Starts the preview again after it stopped, or opens the camera when it is not open yet. */
    public void startPreview() {
        if (camera == null) {
            openCameraIfReady();
        } else if (!cameraState.previewing) {
            camera.startPreview();
            cameraController.getMakeupCtrl().onPreviewStarted();
            cameraState.previewing = true;
        }
    }

    private void closeCamera() {
        if (camera != null) {
            BaseCameraCtrl.releaseCamera(camera, cameraController.getMakeupCtrl());
            camera = null;
        }
        cameraState.opened = false;
        cameraState.previewing = false;
    }

    public void switchCamera() {
        closeCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        openCameraIfReady();
    }

    private void resetEffects() {
        LiveLookManager.getInstance().clear();
        cameraController.getMakeupCtrl().clearEffects();
    }

    /** Captures the made-up frame and shows it in the share dialog, where it can be saved. */
    protected void takePhoto() {
        if (!isCameraReady()) {
            return;
        }
        shotTimer.shoot(() -> cameraController.getMakeupCtrl().capture(result -> activity.runOnUiThread(() -> showResult(result))));
    }

    /** Captures the made-up frame; the future holds the capture (the video consultation saves it as a look). */
    public ListenableFuture<LiveMakeupCtrl.CaptureResult> capture() {
        final SettableFuture<LiveMakeupCtrl.CaptureResult> future = SettableFuture.create();
        cameraController.getMakeupCtrl().capture(future::set);
        return future;
    }

    /** A kiosk (consultation mode) opens the brand's page for the shot (its share page...); else the share dialog shows it. */
    private void showResult(LiveMakeupCtrl.CaptureResult result) {
        if (!result.valid) {
            return;
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
            // The shot is the camera's image (-7), as the share dialog hands it to the editor.
            final ViewBuffer shot = new ViewBuffer();
            shot.setFrame(LiveMakeupCtrl.getCapturedFrame());
            StatusManager.getInstance().setImageId(-7L, (java.util.UUID) null);
            ViewEngine.getInstance().putBuffer(-7L, shot);
            CameraRedirectPageUnit.applyLiveEffectThenOpen(CameraRedirectPageUnit.Page.resolvePage(activity.getIntent()),
                    activity, CameraController.TASK_EXECUTOR, true, dialog -> {
                    });
            return;
        }
        Bitmap effect = result.afterImage;
        Bitmap original = result.originalImage;
        new SharePhotoDialog.Builder(activity, effect, original).build().show();
    }

    /** Called when the camera is left, so the screen can go back to where the user came from. */
    public interface Listener {
        void goBackAndFinish();
    }

    /** The camera itself; without it no camera screen opens. */
    public static Collection<String> getRequiredPermissions() {
        return Collections.singletonList(Manifest.permission.CAMERA);
    }

    /** Saving photos and tagging them with the place; the camera works without them. */
    public static Collection<String> getOptionalPermissions() {
        return Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs after a camera permission flow: once the location permission is held, the location
     * is fetched so that photos taken from now on can carry it.
     */
    public static void handlePermissionResult(Activity activity, PermissionRequest request) {
        if (activity != null && PermissionRequest.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationTracker.getInstance().updateLocation(null);
        }
    }

    public static boolean isLiveCam(Intent intent) {
        return isLaunchOf(intent, "LiveCameraActivity") || extra(intent, "LiveCameraMode");
    }

    /** The live preview camera, which records video. */
    public static boolean isVideoCam(Intent intent) {
        return isLaunchOf(intent, "LivePreviewActivity");
    }

    /** The camera that tries on the looks an AI beauty advisor picked. */
    public static boolean isLiveLookCam(Intent intent) {
        return isLaunchOf(intent, "AiBaTryLookCameraActivity");
    }

    public static boolean isShopCam(Intent intent) {
        return isLaunchOf(intent, "ShopCameraActivity") || extra(intent, "ShopCameraMode");
    }

    public static boolean isHairCam(Intent intent) {
        return isLaunchOf(intent, "HairCameraActivity") || extra(intent, "HairCamMode");
    }

    public static boolean isShopHairCam(Intent intent) {
        return isShopCam(intent) && isHairCam(intent);
    }

    public static boolean isNailCam(Intent intent) {
        return extra(intent, "NailCamMode");
    }

    /** A camera of the consultation (kiosk) mode, which the quick-launch setting turns on. */
    public static boolean isConsultation(Intent intent) {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
    }

    /** The camera opens on its hair tab. */
    public static boolean isHairTabRequested(Intent intent) {
        return extra(intent, "HairCamTab");
    }

    /** A page opened from the camera shows the camera's live effect. */
    public static boolean isFromCamera(Intent intent) {
        return extra(intent, "INTENT_FROM_CAMERA");
    }

    /** Launch options a caller can put on the camera's intent; each is off unless the caller sets it. */
    public static boolean isLargeLayout(Intent intent) {
        return extra(intent, "LargeLayout");
    }

    public static boolean isWhiteText(Intent intent) {
        return extra(intent, "WhiteText");
    }

    /** Back from a brand's page: the brand list is not shown again. */
    public static boolean isReturning(Intent intent) {
        return extra(intent, "ReturningFromBrand");
    }

    /** One brand only: the brand list can't be switched. */
    public static boolean isSingleBrand(Intent intent) {
        return extra(intent, "SingleBrand");
    }

    /** The share page offers the before/after photo of the session. */
    public static boolean isBeforeAfterMode(Intent intent) {
        return extra(intent, "BeforeAfterMode");
    }

    /** The camera shows an AI transfer (AI recommended looks). */
    public static boolean isAiTransfer(Intent intent) {
        return extra(intent, "AiTransfer");
    }

    /** Opened again from a page the camera opened: the camera type of the events stays the one set then. */
    public static boolean isTrackedByCaller(Intent intent) {
        return isFromCamera(intent);
    }

    /** An AI transfer photo is being taken or sent: its camera type stays until it is done. */
    public static boolean isTrackingSuspended() {
        final EventHelper.CamType camType = EventHelper.getCamType();
        return camType == EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO || camType == EventHelper.CamType.AI_TRANSFER_UPLOAD;
    }

    /** The keys, besides the camera key and enter, that take a photo: a d-pad centre or a headset (selfie stick) button. */
    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    private static boolean extra(Intent intent, String name) {
        return intent != null && intent.getBooleanExtra(name, false);
    }

    private static boolean isLaunchOf(Intent intent, String activityName) {
        ComponentName component = intent != null ? intent.getComponent() : null;
        return component != null && component.getClassName().endsWith(".makeoversactivity." + activityName);
    }
}
