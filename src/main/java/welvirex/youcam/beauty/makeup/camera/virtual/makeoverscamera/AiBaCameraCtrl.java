package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.pf.makeupcam.utility.DeviceFeatures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiBaPhotoScanActivity;

/**
 * The AI beauty advisor's camera (AiBaCameraActivity): a live preview of the front camera with the
 * engine's skin care on. CameraSetupTask sets the preview up and waits for the first frame and the
 * laid-out view before it sets the engine's defaults. The shot is saved and handed to
 * AiBaPhotoScanActivity, which scans it and comes back here on back.
 */
public class AiBaCameraCtrl implements SurfaceHolder.Callback {
    private static final String TAG = "AiBaCameraCtrl";

    /** Told when the camera is left. */
    public interface Listener {
        void onClose();
    }

    /** What shows the preview; told once the camera's parameters are set. */
    public interface Display {
        void onCameraSetup();
    }

    private final FragmentActivity activity;
    private final MakeoverScreen screen;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PublishSubject<Object> cameraFrames = PublishSubject.create();
    private final BehaviorSubject<Object> cameraViewLaidOut = BehaviorSubject.create();
    private final Display display = () -> setControlsVisible(true);
    /** The busy indicator shown while the camera sets up; CloseSetupAction closes it. */
    final BusySession.BusySessionHolder sessionHolder = new BusySession.BusySessionHolder();
    private CameraController cameraController;
    private Camera camera;
    private Disposable pendingSubscription = Disposables.disposed();
    private boolean surfaceReady;
    private boolean resumed;
    private boolean busy;
    private boolean cameraReady;

    public AiBaCameraCtrl(FragmentActivity activity, MakeoverScreen screen, View rootView,
            GPUImageCameraView cameraView, Listener listener) {
        this.activity = activity;
        this.screen = screen;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
    }

    public void onCreate() {
        cameraController = new CameraController(cameraView, activity, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);
        rootView.findViewById(R.id.cameraBackButton).setOnClickListener(v -> listener.onClose());
        rootView.findViewById(R.id.cameraShotButton).setOnClickListener(screen.busyController().wrap(v -> takePhoto()));
        BaseCameraCtrl.reportLayout(cameraView, cameraViewLaidOut);
        setControlsVisible(false);
    }

    public void onStart() {
        cameraController.getMakeupCtrl().resume();
    }

    /** The camera is set up again only while the screen is not being closed. */
    public boolean canResume() {
        return !activity.isFinishing();
    }

    public void onResume() {
        resumed = true;
    }

    /** Opens the front camera once the surface is there and the screen resumed, and sets it up. */
    public void startCamera() {
        if (!surfaceReady || !resumed || camera != null) {
            return;
        }
        try {
            final int frontId = DeviceFeatures.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera = Camera.open(frontId >= 0 ? frontId : Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (RuntimeException e) {
            Log.error(TAG, "open camera", e);
            listener.onClose();
            return;
        }
        if (camera == null) {
            return;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        handler.post(new CameraSetupTask(this, size.width, size.height));
    }

    public void onPause() {
        resumed = false;
        handler.post(new CameraPauseTask(this));
    }

    /** Lets the camera go, so another screen can open it. */
    public void pause() {
        pendingSubscription.dispose();
        if (camera != null) {
            BaseCameraCtrl.releaseCamera(camera, cameraController.getMakeupCtrl());
            camera = null;
        }
        cameraReady = false;
        sessionHolder.close();
    }

    public void onStop() {
        cameraController.getMakeupCtrl().stop();
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        pause();
        cameraController.getMakeupCtrl().release();
    }

    /** @return true when the back press is not the camera's: it is ignored while a shot is taken */
    public boolean onBackPressed() {
        return !busy;
    }

    /** On a crash the camera device is let go. */
    public void onCrash() {
        pause();
    }

    private void setControlsVisible(boolean visible) {
        rootView.findViewById(R.id.cameraShotButton).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** The shot is written to a file and handed to the scan screen; the camera closes. */
    private void takePhoto() {
        if (!cameraReady || busy) {
            return;
        }
        busy = true;
        LiveMakeupCtrl.setCaptureLocked(true);
        cameraController.getMakeupCtrl().capture(result -> handler.post(() -> onCaptured(result)));
    }

    private void onCaptured(LiveMakeupCtrl.CaptureResult result) {
        handler.post(new StopPreviewTask(this));
        handler.post(new PostLiveMakeupOffTask(this));
        busy = false;
        if (activity.isFinishing()) {
            return;
        }
        if (!result.valid) {
            handler.post(new StartPreviewTask(this));
            return;
        }
        final File file = new File(activity.getCacheDir(), "ai_ba_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            result.originalImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.error(TAG, "save photo", e);
            handler.post(new StartPreviewTask(this));
            return;
        }
        activity.startActivity(new Intent(activity, AiBaPhotoScanActivity.class)
                .putExtra("AI_BA_IMAGE_PATH", file.getAbsolutePath())
                .putExtra("AI_BA_BACK_TO_CAMERA", true));
        listener.onClose();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        pause();
    }

    // ---- the setup steps' way in (CameraSetupTask and the tasks it posts) ----

    /** Sets the preview size and starts the preview; each frame goes to the engine and to getCameraFrames. */
    static void setupCameraParameters(AiBaCameraCtrl ctrl, int width, int height) {
        final Camera camera = ctrl.camera;
        if (camera == null) {
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        BaseCameraCtrl.startPreview(camera, Camera.CameraInfo.CAMERA_FACING_FRONT, ctrl.cameraController.getMakeupCtrl(), ctrl.cameraFrames::onNext);
    }

    /** Busy: the setup's indicator shows until the setup ends. */
    static void setBusy(AiBaCameraCtrl ctrl, boolean busy) {
        if (busy && !ctrl.sessionHolder.hasSession()) {
            ctrl.sessionHolder.set(ctrl.screen.showDefaultBusy());
        } else if (!busy) {
            ctrl.sessionHolder.close();
        }
    }

    static Display getDisplay(AiBaCameraCtrl ctrl) {
        return ctrl.display;
    }

    static Observable<Object> getCameraFrames(AiBaCameraCtrl ctrl) {
        return ctrl.cameraFrames;
    }

    static Observable<Object> onCameraViewLaidOut(AiBaCameraCtrl ctrl) {
        return ctrl.cameraViewLaidOut;
    }

    static void setPendingSubscription(AiBaCameraCtrl ctrl, Disposable subscription) {
        ctrl.pendingSubscription.dispose();
        ctrl.pendingSubscription = subscription;
    }

    /** A shot can be taken once the camera is ready. */
    static void setCameraReady(AiBaCameraCtrl ctrl, boolean ready) {
        ctrl.cameraReady = ready;
    }

    static LiveMakeupCtrl getMakeupKernel(AiBaCameraCtrl ctrl) {
        return ctrl.cameraController.getMakeupCtrl();
    }

    static void resetLiveMakeup(AiBaCameraCtrl ctrl) {
        LiveMakeupCtrl.resetLiveMakeup();
    }

    static Handler getHandler(AiBaCameraCtrl ctrl) {
        return ctrl.handler;
    }

    static void startPreview(AiBaCameraCtrl ctrl) {
        if (ctrl.camera != null) {
            ctrl.camera.startPreview();
            ctrl.cameraController.getMakeupCtrl().onPreviewStarted();
        }
    }

    static void stopPreview(AiBaCameraCtrl ctrl) {
        if (ctrl.camera != null) {
            ctrl.camera.stopPreview();
            ctrl.cameraController.getMakeupCtrl().onCameraStopped();
        }
    }
}
