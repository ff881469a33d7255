package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyberlink.clgpuimage.GPUImage;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeFinderQualityCheck;
import com.pf.makeupcam.utility.DeviceFeatures;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * The shade finder's camera (ShadeFinderCameraActivity): a live preview of the front camera with
 * the engine's shade analysis on. ShadeFinderSetupTask sets the preview up and waits for the camera
 * and the laid-out view before it switches the shade finder on; each report of the engine comes
 * back through ShadeAnalysisReportListener; the photo of a good one is uploaded and its shade matched
 * with the foundation SKUs, the best match opening the kiosk camera in shade finder mode.
 */
public class ShadeFinderCameraCtrl implements SurfaceHolder.Callback {
    private static final String TAG = "ShadeFinderCameraCtrl";

    /** Told when the camera can't be used, so the screen closes. */
    public interface CameraCallback {
        void onCameraError();
    }

    /** Receives the shade the engine measured, with the quality check of the frame it came from. */
    public interface ShadeAnalysisCallback {
        void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.Frame frame);
    }

    /** Told when the setup steps of the camera ran. */
    public interface SetupListener {
        void onSetupFinished();
    }

    private final FragmentActivity activity;
    private final MakeoverScreen screen;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraCallback cameraCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PublishSubject<Object> onCameraReady = PublishSubject.create();
    private final BehaviorSubject<Object> onCameraViewLaidOut = BehaviorSubject.create();
    private final BusySession.BusySessionHolder busyIndicator = new BusySession.BusySessionHolder();
    private final SetupListener setupListener = () -> busyIndicator.set(ShadeFinderCameraCtrl.this.screen.showDefaultBusy());
    private CameraController cameraController;
    private Camera camera;
    private Disposable setupDisposable = Disposables.disposed();
    private boolean surfaceReady;
    private boolean resumed;
    private boolean setupStarted;
    private boolean previewing;
    /** A measured shade is being matched (or opened): later reports wait. */
    private boolean matching;

    public ShadeFinderCameraCtrl(FragmentActivity activity, MakeoverScreen screen, View rootView,
            GPUImageCameraView cameraView, CameraCallback cameraCallback) {
        this.activity = activity;
        this.screen = screen;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.cameraCallback = cameraCallback;
    }

    public void initialize() {
        cameraController = new CameraController(cameraView, activity, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);
        cameraController.getMakeupCtrl().setShadeReportListener(new ShadeAnalysisReportListener(this::onAnalyze));
        rootView.findViewById(R.id.cameraBackButton).setOnClickListener(v -> activity.onBackPressed());
        BaseCameraCtrl.reportLayout(cameraView, onCameraViewLaidOut);
    }

    public void onStart() {
        cameraController.getMakeupCtrl().resume();
    }

    /** No setup is under way: a started setup counts as ready once its preview runs. */
    public boolean isCameraReady() {
        return !setupStarted || previewing;
    }

    public void onResume() {
        resumed = true;
    }

    /** Opens the front camera once the surface is there and the screen resumed, and sets it up. */
    public void openCamera() {
        if (!surfaceReady || !resumed || camera != null) {
            return;
        }
        try {
            final int frontId = DeviceFeatures.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera = Camera.open(frontId >= 0 ? frontId : Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (RuntimeException e) {
            Log.error(TAG, "open camera", e);
            cameraCallback.onCameraError();
            return;
        }
        if (camera != null) {
            handler.post(new ShadeFinderSetupTask(this));
        }
    }

    public void onPause() {
        resumed = false;
        handler.post(new CameraUpdateTask(this));
    }

    /** Closes the camera when the screen is no longer resumed, so another screen can open it. */
    public void updateCamera() {
        if (!resumed) {
            closeCamera();
        }
    }

    public void onStop() {
        cameraController.getMakeupCtrl().stop();
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        closeCamera();
        cameraController.getMakeupCtrl().release();
    }

    /** Back leaves the screen unless the camera is still being set up. */
    public boolean canGoBack() {
        return isCameraReady();
    }

    public void onCrash() {
        closeCamera();
    }

    public BusySession getBusyIndicator() {
        return busyIndicator;
    }

    private void closeCamera() {
        setupDisposable.dispose();
        if (camera != null) {
            BaseCameraCtrl.releaseCamera(camera, cameraController.getMakeupCtrl());
            camera = null;
        }
        setupStarted = false;
        previewing = false;
        busyIndicator.close();
    }

    /**
     * A frame that passed the quality check is exported and uploaded (the file is deleted after);
     * one that failed makes the camera focus again before the next report.
     */
    private void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.Frame frame) {
        if (!qualityCheck.passed) {
            handler.post(new PostFocusResetTask(this));
            return;
        }
        if (matching) {
            return;
        }
        matching = true;
        screen.addDisposable(Single.fromCallable(new ExportPhotoCallable(frame))
                .flatMap(file -> S3UploadMapper.INSTANCE.apply(file).doFinally(new DeleteFileAction(file)))
                .subscribeOn(Schedulers.io())
                .subscribe(UploadSuccessConsumer.INSTANCE, UploadErrorConsumer.INSTANCE));
        final Ref.ObjectRef<Pair<String, String>> match = new Ref.ObjectRef<>();
        match.element = new Pair<>("", "");
        screen.addDisposable(ShadeFinderUtils.ShadeFinderHelper.loadShadeFinderSkus(data.report.pantone_color)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new ShadeSkuPairConsumer(match))
                .subscribe(pair -> openShadeFinderCamera(match.element, data.report.pantone_color), error -> {
                    ShadeSkuErrorConsumer.INSTANCE.accept(error);
                    matching = false;
                }));
    }

    /**
     * The foundation SKU whose shade best matches the measured skin opens the kiosk camera in shade
     * finder mode on it, with the measured colour; without one the camera keeps measuring.
     */
    private void openShadeFinderCamera(Pair<String, String> match, int pantoneColor) {
        if (match.getFirst().isEmpty()) {
            matching = false;
            return;
        }
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.SHADE_FINDER);
        activity.startActivity(new Intent(activity, CameraActivity.class)
                .putExtra("SkuType", BeautyMode.SKIN_TONER.getDeepLinkType())
                .putExtra("SkuGuid", match.getFirst())
                .putExtra("SHADE_FINDER_PANTONE_COLOR", pantoneColor));
        activity.finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        handler.post(new CameraRefreshTask(this));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }

    // ---- the setup steps' way in (ShadeFinderSetupTask and the tasks it posts) ----

    /** Hands the camera to the engine and starts the preview; each frame goes to the engine and to getOnCameraReady. */
    static void prepareCamera(ShadeFinderCameraCtrl ctrl) {
        final Camera camera = ctrl.camera;
        if (camera == null) {
            return;
        }
        BaseCameraCtrl.startPreview(camera, Camera.CameraInfo.CAMERA_FACING_FRONT, ctrl.cameraController.getMakeupCtrl(), ctrl.onCameraReady::onNext);
    }

    static void setSetupStarted(ShadeFinderCameraCtrl ctrl, boolean started) {
        ctrl.setupStarted = started;
    }

    static SetupListener getSetupListener(ShadeFinderCameraCtrl ctrl) {
        return ctrl.setupListener;
    }

    static Observable<Object> getOnCameraReady(ShadeFinderCameraCtrl ctrl) {
        return ctrl.onCameraReady;
    }

    static Observable<Object> getOnCameraViewLaidOut(ShadeFinderCameraCtrl ctrl) {
        return ctrl.onCameraViewLaidOut;
    }

    static void setSetupDisposable(ShadeFinderCameraCtrl ctrl, Disposable disposable) {
        ctrl.setupDisposable.dispose();
        ctrl.setupDisposable = disposable;
    }

    static void setPreviewFlag(ShadeFinderCameraCtrl ctrl, boolean previewing) {
        ctrl.previewing = previewing;
    }

    static LiveMakeupCtrl getLiveMakeupCtrl(ShadeFinderCameraCtrl ctrl) {
        return ctrl.cameraController.getMakeupCtrl();
    }

    /** The surface changed: the engine is told the preview runs again. */
    static void refreshCamera(ShadeFinderCameraCtrl ctrl) {
        if (ctrl.camera != null && ctrl.previewing) {
            ctrl.cameraController.getMakeupCtrl().onPreviewStarted();
        }
    }

    /** Focuses again; captures are held until PostFocusResetTask's reset runs. */
    static void startFocus(ShadeFinderCameraCtrl ctrl) {
        if (ctrl.camera == null) {
            return;
        }
        LiveMakeupCtrl.setCaptureLocked(true);
        try {
            ctrl.camera.autoFocus(null);
        } catch (RuntimeException e) {
            Log.error(TAG, "autoFocus", e);
        }
    }

    static Handler getHandler(ShadeFinderCameraCtrl ctrl) {
        return ctrl.handler;
    }
}
