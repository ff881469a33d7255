/*
 * Hosts the camera screen: onCreate picks a layout and a camera controller from flags in the
 * launching Intent, then passes lifecycle, key and back events to that controller. When the splash
 * screen reports that the app isn't ready or that launch isn't allowed, the bypassed flag is set,
 * and the lifecycle, key, back, new-intent and result handlers only call the superclass. A null
 * cameraCtrl also makes the lifecycle and key handlers fall back to the superclass; that happens
 * when onCreate returned early for an unsupported device, or after onDestroy. Results from the GPU
 * benchmark, the AI recommend camera and one other started activity arrive in onActivityResult,
 * which may close the screen through the shared back listener. A consultation panel is shown on
 * resume and hidden on pause.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UserIdProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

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
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKHairCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequester;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.PanelUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.DownloadUseUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.FeatureGate;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SkuDownloader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.MakeupItemTreeManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationRedirectActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraCtrl2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.ShopCameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.VideoCameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.dialogs.AlertDialog;

public class CameraActivity extends ExceptionHandlerActivity {
  private GPUImageCameraView cameraView;
  /**
   * Chosen in onCreate by camera kind. It stays null if onCreate returned early for an unsupported
   * device, and onDestroy sets it back to null.
   */
  private CameraModeCtrl cameraCtrl;
  private UriRequestBuilder uriRequestBuilder;
  /**
   * App-indexing request built once in onCreate, submitted in onStart and retried in onStop.
   */
  private UriRequestBuilder.Request appIndexRequest;
  /**
   * Null until the end of onCreate; updateConsultationPanel and isPanelShowing both check for
   * that.
   */
  private PanelUnit panelUnit;
  /**
   * True when the launching Intent asked to keep the current session. onCreate then skips
   * releasing the image and clearing image states, and onResume skips its clear too.
   */
  private boolean skipClearSession;
  /**
   * Assigned only at the start of onCreate. When true, no controller is built, so every handler
   * checks it before touching cameraCtrl.
   */
  private boolean bypassed;

  /**
   * Passed to every controller and also called from onActivityResult; it decides where the user
   * lands when the camera closes. The order of checks matters: a finish-only request (when not
   * task root) comes first, then an explicit back-target class, then the launcher's back target,
   * then a return to the sender intent or the launcher page.
   */
  private final CameraCtrl.Listener backListener = new CameraCtrl.Listener() {
    @Override
    public void goBackAndFinish() {
      // Dropped first, so the recovery runnable set in onCreate no longer applies once the camera
      // is leaving.
      cancelCrashHandler();

      Intent intent = getIntent();
      if (intent != null) {
        // A plain finish is used only when this activity isn't the task root. As the root, the
        // method falls through to the other targets instead.
        if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false) &&
            !isTaskRoot()) {
          finish();
          return;
        }
        Class<?> backTargetClass = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
        if (backTargetClass != null) {
          Intent newIntent = new Intent(getApplicationContext(), backTargetClass);
          startActivity(newIntent);
          finish();
          return;
        } else if (ActivityLauncher.launchBackTarget(CameraActivity.this)) {
          return;
        }
      }

      if (IntentSenderHelper.hasSenderIntent(CameraActivity.this)) {
        startActivity(IntentSenderHelper.createReturnIntent(CameraActivity.this));
      } else if (DownloadUseUtils.getPendingDownload(CameraActivity.this) == null) {
        Intent goBackIntent = new Intent(getApplicationContext(), LauncherActivity.class);
        goBackIntent.putExtra("DISPLAY_RATE_US", PreferenceHelper.getDisplayRateUs());
        startActivity(goBackIntent);
      }
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Evaluated before any setup, so a bypassed start does no SDK or SKU initialisation.
    this.bypassed = !SplashActivity.isReady(this) || !SplashActivity.isLaunchAllowed(this);

    if (bypassed) {
      // The saved state is passed as null here and below, so the framework restores no fragment
      // state and the screen is always rebuilt from the Intent.
      super.onCreate(null);
      // A start while the app isn't ready (a link or notification with the app not running) goes
      // through the splash screen, which readies the app and opens this camera again.
      startActivity(new Intent(this, SplashActivity.class).putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", getIntent()));
      finish();
      return;
    }

    // Shared services are readied before super.onCreate. The makeup item fetch ignores both its
    // result and its errors, and its disposable is registered through addDisposable.
    BeautyCircleManager.initialize();
    addDisposable(MakeupImageUtils.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
            .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
    SkuRequester.initialize();

    super.onCreate(null);

    Log.debug("CameraActivity", "Create");

    skipClearSession = getIntent() != null && getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false);

    // The flags are tested in a fixed order below, so an Intent that matches several kinds gets
    // the first match: live, video, live look, shop, hair, then hair or nail, then the default.
    final boolean isVideoCam = CameraCtrl.isVideoCam(getIntent());
    final boolean isLiveLook = CameraCtrl.isLiveLookCam(getIntent());
    final boolean isLiveCam = CameraCtrl.isLiveCam(getIntent());
    final boolean isShopCam = CameraCtrl.isShopCam(getIntent());
    final boolean isHairCam = CameraCtrl.isHairCam(getIntent());
    final boolean isNailCam = CameraCtrl.isNailCam(getIntent());

    if (isLiveCam) {
      this.setContentView(R.layout.activity_live_camera);
    } else if (isVideoCam) {
      this.setContentView(R.layout.activity_live_preview_camera);
    } else if (isLiveLook) {
      this.setContentView(R.layout.activity_ai_ba_try_look_camera);
    } else if (isShopCam) {
      // A shop hair camera on KITKAT or older gets only the unsupported-device dialog. onCreate
      // then returns with cameraCtrl and panelUnit null, and the other handlers check for that.
      if (CameraCtrl.isShopHairCam(getIntent()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        showUnsupportedDialog();
        return;
      }
      this.setContentView(R.layout.activity_shop_camera);
    } else if (isHairCam && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode()) {
      PreferenceHelper.setHairCamLaunched(true);
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        showUnsupportedDialog();
        return;
      }
      this.setContentView(R.layout.activity_hair_camera);
    } else if (isHairCam || isNailCam) {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        showUnsupportedDialog();
        return;
      }
      // The color picker setting chooses between the plain layout and the color picker layout.
      if (!SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
        this.setContentView(R.layout.activity_camera);
      } else {
        this.setContentView(R.layout.activity_camera_color_picker);
      }
    } else {
      if (!SkuDownloader.ColorPickerSkuDownloader.isEnabled()) {
        this.setContentView(R.layout.activity_camera);
      } else {
        this.setContentView(R.layout.activity_camera_color_picker);
      }
    }

    setupSkuFromIntent();

    // Without the skip flag, each new camera starts from cleared image states under the
    // "cameraView" path.
    if (!skipClearSession) {
      ViewEngine.getInstance().releaseImage(-7L);
      StatusManager.getInstance().clearImageStates();
      StatusManager.getInstance().setImagePath("cameraView");
    }

    // Runs the controller's crash recovery. The null check covers a crash before the controller
    // exists or after onDestroy has cleared it.
    setCrashHandler(new Runnable() {
      @Override
      public void run() {
        if (cameraCtrl != null) {
          cameraCtrl.recoverFromCrash();
        }
      }
    });

    // Every layout set above is expected to contain this view; both the controller and the surface
    // callback use it.
    cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);

    // Hair, nail and default cameras all get the plain CameraCtrl. LiveCameraCtrl is the only
    // controller built without subscriptionHelper.
    if (isLiveCam) {
      cameraCtrl = new LiveCameraCtrl(this, this, getWindow().getDecorView(), cameraView, backListener);
    } else if (isVideoCam) {
      cameraCtrl = new VideoCameraCtrl(this, this, subscriptionHelper, getWindow().getDecorView(), cameraView, backListener);
    } else if (isLiveLook) {
      cameraCtrl = new LiveCameraCtrl2(this, this, subscriptionHelper, getWindow().getDecorView(), cameraView, backListener);
    } else if (isShopCam) {
      cameraCtrl = new ShopCameraCtrl(this, this, subscriptionHelper, getWindow().getDecorView(), cameraView, backListener);
    } else {
      cameraCtrl = new CameraCtrl(this, this, subscriptionHelper, getWindow().getDecorView(), cameraView, backListener);
    }

    // Called once here; onResume later checks isInitialized before resuming the camera.
    cameraCtrl.init();

    if (FeatureGate.isEnabled()) {
      cameraCtrl.getPanelCtrl().getFeaturePanel().show(true, true);
    }

    // The controller receives the surface's create, change and destroy calls. onDestroy removes it
    // again before destroying the controller.
    cameraView.getHolder().addCallback(cameraCtrl);

    uriRequestBuilder = UriRequestBuilder.create();
    // The URI carries the package name, the makeup camera host and query parameters naming the
    // Look_Live type and the app-indexing source.
    appIndexRequest = uriRequestBuilder.newRequest(
            Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam)
                    + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
            getResources().getString(R.string.appindex_title_makeupcam),
            "Youcam Beauty  - Makeover Studio");

    ConsultationModeUnit.setupPreviewText(findViewById(R.id.consultation_mode_preview_text));
    // A portrait lock from the consultation item fixes this screen's orientation.
    if (ConsultationModeUnit.getConsultationItem().isPortraitLocked()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    EventHelper.setOriginalLook(false);
    YMKLiveCamEvent.setLookApplied(false);

    YMKApplyBaseEvent.reset();
    // The apply-event source is chosen by precedence: shade finder first, then AI recommendation,
    // then barcode mode, otherwise live camera.
    YMKApplyBaseEvent.setSource(ConsultationModeUnit.isShadeFinderMode() ? YMKApplyBaseEvent.Source.SHADE_FINDER_CAM :
    ConsultationModeUnit.AiRecommendHelper.isRecommendationEnabled() ? YMKApplyBaseEvent.Source.AI_TRANSFER :
            ExclusiveModeUnit.isBarcodeMode() ? YMKApplyBaseEvent.Source.BARCODE_SCAN : YMKApplyBaseEvent.Source.LIVE_CAM);
    // A kiosk that recommends by AI asks the AI recommend camera first; its categories are the recommended products'.
    if (ConsultationModeUnit.AiRecommendHelper.needsRecommendation()) {
      // Request code 48167 is matched in onActivityResult.
      startActivityForResult(new Intent(this, AiRecommendCameraActivity.class), 48167);
    }

    //Used for feature room promotion
    YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

    // The cam type is set only when the caller doesn't track it, tracking isn't suspended and
    // shade finder is off. Nail cameras count as MAKEUP here.
    if (!CameraCtrl.isTrackedByCaller(getIntent()) && !CameraCtrl.isTrackingSuspended() && !ConsultationModeUnit.isShadeFinderMode()) {
      EventHelper.setCamType(isHairCam ? EventHelper.CamType.HAIRCAM : EventHelper.CamType.MAKEUP);
    }

    // Sends a finished benchmark's CPU and GPU figures once per pending result.
    initQuickLaunch();

    // Permissions are requested on every create; handlePermissionResult runs only after they are
    // granted.
    final PermissionRequest request = createPermissionFlow().build();
    request.request().subscribe(new PermissionRequest.FlowCallback(request) {
      @Override
      public void onGranted() {
        CameraCtrl.handlePermissionResult(CameraActivity.this, request);
      }
    }, MainScheduler.ERROR_CONSUMER);

    // Built at the very end of onCreate, so an earlier return leaves it null.
    panelUnit = new PanelUnit.Builder(this, R.dimen.t278dp, R.id.cameraPanelContainer)
            .setOneToOneIconAction(this::onOneToOneIconClicked)
            .setOneToOneLinkAction(this::onOneToOneLinkClicked)
            .build();
  }

  /**
   * Only sends an analytics event with the controller's current mode and feature.
   */
  private void onOneToOneIconClicked() {
    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, cameraCtrl.getEventMode(), cameraCtrl.getEventFeature()).send();
  }

  /**
   * Sends the same kind of event, then opens the video consultation redirect on its tile page,
   * using a URI built for the live-camera source.
   */
  private void onOneToOneLinkClicked() {
    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, cameraCtrl.getEventMode(), cameraCtrl.getEventFeature()).send();
    Uri one2OneUri = VideoConsultationUtility.getConsultationUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM);
    VideoConsultationRedirectActivity.start(this,
            new VideoConsultationRedirectActivity.Params.Builder(one2OneUri,
                    VideoConsultationRedirectActivity.RedirectPage.TILE).build());
  }

  public boolean isPanelShowing() {
    return panelUnit != null && panelUnit.isShown();
  }

  /**
   * Refreshes local SKUs for the current user. A SkuType extra then moves that feature's SKUs
   * ahead; otherwise a HairCamMode flag moves hair dye ahead. An Intent with neither extra leaves
   * the order unchanged.
   */
  private void setupSkuFromIntent() {
    final Intent intent = getIntent();
    SkuManager2.getInstance().refreshLocalSkus(Collections.singleton(UserIdProvider.getUserId()));

    if (intent != null && intent.getStringExtra("SkuType") != null) {
      final BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
      SkuManager2.getInstance().prioritizeSkuAsync(beautyMode.getFeatureType().toString());
    } else if (intent != null && intent.getBooleanExtra("HairCamMode", false)) {
      final BeautyMode beautyMode = BeautyMode.HAIR_DYE;
      SkuManager2.getInstance().prioritizeSkuAsync(beautyMode.getFeatureType().toString());
    }
  }

  /**
   * Called on each resume, so the event source follows the latest Intent stored by
   * handleNewIntent.
   */
  private void trackSourceFromIntent() {
    Intent intent = getIntent();
    if (CameraCtrl.isHairCam(intent)) {
      YMKHairCamEvent.Source.updateFromIntent(intent);
    } else {
      YMKLiveCamEvent.Source.updateFromIntent(intent);
    }
  }

  /**
   * Both flags must hold. markResultReported afterwards keeps the same result from being sent
   * twice.
   */
  static private void initQuickLaunch() {
    if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()
        && QuickLaunchPreferenceHelper.QuickLaunchHelper.isResultPending()) {
      BenchmarkResultEvent.newBuilder()
              .setCpuFps(QuickLaunchPreferenceHelper.QuickLaunchHelper.getCpuBenchmark())
              .setGpuFps(QuickLaunchPreferenceHelper.QuickLaunchHelper.getGpuBenchmark())
              .send();
      QuickLaunchPreferenceHelper.QuickLaunchHelper.markResultReported();
    }
  }

  /**
   * When a required permission is refused, deep-link starts finish the activity; other starts fall
   * back to LauncherActivity.
   */
  private PermissionRequest.FlowBuilder createPermissionFlow() {
      PermissionRequest.FlowBuilder builder = PermissionHelper.builder(this, R.string.permission_camera_fail)
        .requiredPermissions(CameraCtrl.getRequiredPermissions())
        .optionalPermissions(CameraCtrl.getOptionalPermissions());
    if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
        builder.finishOnDenied();
    } else {
        builder.fallbackActivity(LauncherActivity.class);
    }
    return builder;
  }


  @Override
  protected void onStart() {
    // Bypassed or controller-less starts skip the controller. Otherwise the app-indexing
    // connection opens only after the controller has started.
    if (bypassed) {
      super.onStart();
      return;
    }

    if (cameraCtrl == null) {
      super.onStart();
      return;
    }

    super.onStart();

    Log.debug("CameraActivity", "Start");

    cameraCtrl.start();

    if (uriRequestBuilder != null) {
      uriRequestBuilder.connect();
      uriRequestBuilder.submit(appIndexRequest);
    }
  }

  @Override
  protected void onResume() {
    if (bypassed) {
      super.onResume();
      return;
    }

    if (cameraCtrl == null) {
      super.onResume();
      return;
    }

    super.onResume();
    trackSourceFromIntent();

    Log.debug("CameraActivity", "Resume");

    // Cleared here and set to "cameraView" in onPause, so the global paused page names this screen
    // only while it is paused.
    Globals.getInstance().setPausedPage((String) null);

    // Until init has finished, this returns before the controller resume, image-path and
    // consultation steps.
    if (!cameraCtrl.isInitialized()) {
      return;
    }

    cameraCtrl.prepareResume();

    // If the benchmark hasn't run yet, its activity starts instead of the camera resuming. The
    // result comes back on request code 999, and this resume path runs again when that activity
    // returns.
    if (!startBenchmarkIfNeeded()) {
      cameraCtrl.resume();
    }

    StatusManager.getInstance().setImagePath("cameraView");

    // Image states are kept when a redirect page is pending, when the Intent is an event intent,
    // or when the session skip flag is set.
    if (!CameraRedirectPageUnit.hasRedirectPage(this) && !EventUnit.isEventIntent(getIntent()) && !skipClearSession) {
      StatusManager.getInstance().clearImageStates();
    }

    ConsultationModeUnit.launchConsultation(this);
    updateConsultationPanel(true);
  }

  @Override
  protected void onPause() {
    if (bypassed) {
      super.onPause();
      return;
    }

    if (cameraCtrl == null) {
      super.onPause();
      return;
    }

    Log.debug("CameraActivity", "Pause");

    // The controller pauses before the panel hides and before super.onPause.
    cameraCtrl.pause();
    Globals.getInstance().setPausedPage("cameraView");
    updateConsultationPanel(false);

    super.onPause();
  }

  @Override
  protected void onStop() {
    if (bypassed) {
      super.onStop();
      return;
    }

    if (cameraCtrl == null) {
      super.onStop();
      return;
    }

    Log.debug("CameraActivity", "Stop");
    cameraCtrl.stop();

    if (uriRequestBuilder != null) {
      // The retry and reset here pair with the connect and submit done in onStart.
      uriRequestBuilder.retry(appIndexRequest);
      uriRequestBuilder.reset();
    }

    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (bypassed) {
      super.onDestroy();
      return;
    }

    if (cameraCtrl == null) {
      super.onDestroy();
      return;
    }

    Log.debug("CameraActivity", "Destroy");
    // The surface callback is removed before destroy, so the destroyed controller gets no later
    // surface calls. Nulling cameraCtrl then sends later handlers down the fallback path.
    cameraView.getHolder().removeCallback(cameraCtrl);
    cameraCtrl.destroy();
    cameraCtrl = null;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (bypassed) {
      return super.onKeyDown(keyCode, event);
    }

    if (cameraCtrl == null) {
      return super.onKeyDown(keyCode, event);
    }

    // The controller sees the key first; the superclass sees it only if the controller returns
    // false.
    return cameraCtrl.handleKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (bypassed) {
      return super.onKeyUp(keyCode, event);
    }
    if (cameraCtrl == null) {
      return super.onKeyUp(keyCode, event);
    }
    return cameraCtrl.handleKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
  }

  @Override
  public void handleBackPress() {
    // A back press while stopped is ignored outright, even when bypassed.
    if (isStoppedCompat()) {
      return;
    }

    if (bypassed) {
      super.handleBackPress();
      return;
    }

    if (cameraCtrl == null) {
      super.handleBackPress();
      return;
    }

    // Default back handling runs only when the controller's handleBack returns true.
    if (cameraCtrl.handleBack()) {
      super.handleBackPress();
    }
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    if (bypassed) {
      super.onNewIntent(intent);
      return;
    }

    Log.debug("CameraActivity", "NewIntent");
    super.onNewIntent(intent);

    // A new Intent runs the permission flow again. The Intent is applied only after permissions
    // are granted, so a refusal leaves the current Intent in place.
    final PermissionRequest request = createPermissionFlow().build();
    request.request().subscribe(new PermissionRequest.FlowCallback(request) {
      @Override
      public void onGranted() {
        CameraCtrl.handlePermissionResult(CameraActivity.this, request);
        handleNewIntent(intent);
      }
    }, MainScheduler.ERROR_CONSUMER);
  }

  private void handleNewIntent(Intent intent) {
    // An Intent flagged this way never replaces getIntent.
    if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
      return;
    }

    if (cameraCtrl == null) {
      return;
    }
    // Stored first, so later getIntent calls in this activity, such as trackSourceFromIntent on
    // resume, see the new Intent.
    setIntent(intent);
    cameraCtrl.handleNewIntent();

  }

  @Override
  public void finish() {
    super.finish();
    // Zero animation resources turn off the exit transition for every finish of this activity.
    overridePendingTransition(0, 0);
  }

  /**
   * A purchase made on a page the camera opened: the tabs are set up again, so the premium tab
   * follows IAPInfo's purchase state.
   */
  protected void refreshPurchaseState(boolean loggedIn, boolean purchased) {
    if (cameraCtrl != null) {
      cameraCtrl.getPanelCtrl().setupTabs(this, getWindow().getDecorView());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
    if (bypassed) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }

    Log.verbose("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 999) { // Back from GPU benchmark
      // Any result other than OK from the benchmark closes the camera through the back listener.
      if (resultCode != Activity.RESULT_OK) {
        backListener.goBackAndFinish();
      } else if (FeatureGate.isEnabled()) {
        cameraCtrl.getPanelCtrl().getFeaturePanel().show(true, true);
      }
    } else if (requestCode == 48167) { // Back from the AI recommend camera: its result is kept and the camera opens again on it
      // On OK with data, the camera restarts with its own Intent after keeping the recommendation.
      // A cancel or missing data closes the camera instead.
      if (resultCode == Activity.RESULT_OK && data != null) {
        ConsultationModeUnit.AiRecommendHelper.keep(data.getStringExtra("AI_RECOMMEND_CAM_RESULT"));
        startActivity(getIntent());
        finish();
      } else {
        backListener.goBackAndFinish();
      }
    } else if (requestCode == 48166) {
      if (resultCode == Activity.RESULT_OK) {
        Globals.postDelayed(new Runnable() {
          @Override
          public void run() {
            boolean permissionPass = PermissionChecker.forActivity(CameraActivity.this).pass();
            if (permissionPass) {
              finish();
            }
          }
        }, 2000L);
      }
    }
  }

  /**
   * Returns true when the benchmark activity was started, which tells onResume to hold off
   * resuming the camera.
   */
  private boolean startBenchmarkIfNeeded() {
    if (QuickLaunchPreferenceHelper.QuickLaunchHelper.isBenchmarkDone()) {
      return false;
    }

    startActivityForResult(
            new Intent(getApplicationContext(), GpuBenchmarkActivity.class).
                    putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
            999);
    return true;
  }

  public boolean isLooksCategoryActive() {
    // Returns false while bypassed; otherwise it compares the controller's live category with
    // LOOKS.
    return !bypassed && cameraCtrl.getLiveCategory() == LiveCategoryCtrl.LiveCategory.LOOKS;
  }

  private void showUnsupportedDialog() {
    // Deep-link starts get the general unsupported-device message and other starts get the
    // hair-specific one. Both OK buttons go through handleBackPress.
    if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
      new AlertDialog.Builder(this).withoutTitle().setMessage(R.string.Message_Dialog_Feature_Unsupport_Device)
              .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  handleBackPress();
                }
              })
              .show();
    } else {
      new AlertDialog.Builder(this).withoutTitle().setMessage(R.string.Live_Hair_Unsupport_Device)
              .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  handleBackPress();
                }
              })
              .show();
    }
  }

  /**
   * Takes effect only when the Intent is for the video camera and the controller is a
   * VideoCameraCtrl; in any other case the flags are dropped.
   */
  protected void applyVideoFlags(boolean bSaveToSdLib, boolean bAutoSave) {
    if (CameraCtrl.isVideoCam(getIntent())) {
      if (cameraCtrl instanceof VideoCameraCtrl) {
        ((VideoCameraCtrl) cameraCtrl).setVideoFlags(bSaveToSdLib, bAutoSave);
      }
    }
  }

  /**
   * Shows the panel only when asked to and when neither consultation mode nor exclusive mode is
   * active; every other call hides it.
   */
  public void updateConsultationPanel(boolean show) {
    if (panelUnit == null) {
      return;
    }

    if (show && !QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && !ExclusiveModeUnit.isActive()) {
      VideoConsultationUtility.showPanel(panelUnit);
    } else {
      panelUnit.hide();
    }
  }
}
