/*
 * Runs a camera screen that takes one photo, shrinks and rotates it, saves it to a file and
 * uploads it along with a campaign id and revisions read from the launching intent. When the
 * upload answers, it opens the camera activity with either a look or a SKU from the response, or
 * it shows an error dialog whose dismissal restarts the preview. onActivityCreated must read the
 * extras and bind the views before onResume starts the camera. The capture chain's disposable
 * marks a capture in flight, and that decides how onResume and navigateBack behave. A retry
 * counter limits how often the camera is restarted after it fails to start.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.CaptureCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAiCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.SkuPatternInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.WindowOverlay;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExceptionHandlerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

import widget.dialogs.AlertDialog;
import widget.dialogs.OnBackPressedListener;

public class AiCamFragment extends Fragment {
    private View rootView;
    private View shotButton;
    private View backButton;
    private View shadowView;
    private View transferringText;
    private View snapHintText;
    private TextView titleView;

    /**
     * Set only when the hosting activity is a MakeoverScreen. Used to show the busy overlay and to
     * register the capture disposable.
     */
    private MakeoverScreen host;
    private BaseCamera camera;
    private WindowOverlay progressOverlay;
    /**
     * Holds the capture-to-upload chain. Non-null and not yet disposed means a capture is in
     * flight (see isCapturing). navigateBack disposes it to cancel the capture.
     */
    private Disposable disposable;

    /**
     * Read from the intent extras "c_id", "rev" and "classRev" in readIntentExtras. They are sent
     * with the upload and copied back into the return intent built in handleResponse.
     */
    private String campaignId;
    private String revision;
    private String classRevision;
    private boolean preview;

    /**
     * Replaced on every startCamera or startCameraWithRetry call. It is also invoked directly when
     * start throws, so synchronous and reported start failures both go through the same onError.
     */
    private BaseCamera.LiveViewEventsListener cameraListener;
    /**
     * Holds the helper built around stopCamera in onActivityCreated. runPendingAction disarms it
     * before it is replaced and again in onDestroy.
     */
    private ExceptionHandlerActivity.UnexpectedTerminationHelper pendingAction;

    /**
     * Passed to takePicture by the shot button. Only onPictureTaken does any work; the shutter and
     * raw callbacks are empty.
     */
    private CaptureCallback captureCallback = new CaptureCallback() {
        @Override
        public void onShutter() {

        }

        @Override
        public void onRawPicture(byte[] bytes) {

        }

        @Override
        public void onPictureTaken(final byte[] data) {
            // Later steps read getActivity, so a picture that arrives after the activity has died
            // is dropped.
            if (!ActivityUtils.isAlive(getActivity())) {
                return;
            }

            // No subscribeOn is applied, so the callable runs on the thread that calls subscribe.
            // The steps are: decode and rotate, pair with export defaults, save through the
            // exporter, upload, then switch to the main thread for the UI.
            disposable = Single.fromCallable(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return rotateCapture(data);
                }
            }).map(new Function<Bitmap, Pair>() {
                @Override
                public Pair apply(Bitmap rotated) throws Exception {
                    return toPair(rotated);
                }
            }).map((Function) Globals.getInstance().getExporter().saveToFile).flatMap((Function) new Function<File, SingleSource>() {
                @Override
                public SingleSource apply(File file) throws Exception {
                    return upload(file);
                }
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    releaseOverlay();
                }
            }).subscribe(new Consumer<SkuPatternInfo>() {
                @Override
                public void accept(SkuPatternInfo response) throws Exception {
                    handleResponse(response);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) throws Exception {
                    handleError(error);
                }
            });
            // Kept in the field and also handed to the host, which is why host must be set before
            // the first capture.
            host.addDisposable(disposable);

        }

        // Decodes at roughly 256 pixels on the short side, then rotates a fixed 90 degrees
        // whatever the device orientation. For example, 341x256 becomes 256x341.
        private Bitmap rotateCapture(byte[] data) throws Exception {
            Bitmap bitmap = decodeSampledBitmap(data);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // Bundles the rotated bitmap with Exporter.Defaults.DEFAULT, which is the input shape the
        // save step receives.
        private Pair toPair(Bitmap rotated) throws Exception {
            return Pair.create(rotated, Exporter.Defaults.DEFAULT);
        }

        // Stops the preview before uploading, so the frame stays frozen until navigateBack or the
        // error dialog's dismissal restarts it. A null upload file becomes an error Single and
        // reaches handleError.
        private SingleSource upload(File file) throws Exception {
            camera.stop();
            NetworkFile.UploadFile uploadFile = NetworkFile.prepareUploadFile(file.getAbsolutePath(), (FileMetadata) null);
            if (uploadFile == null) {
                return Single.error(new IOException("Prepare file for uploading failed!"));
            }
            // The saved file is deleted through doFinally whether the upload succeeds, fails or is
            // disposed.
            Action action = () -> deleteFile(file);
            return RequestBuilderHelper.uploadAiFile(
                    campaignId, revision, classRevision, uploadFile).build(
                    NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
                    .doFinally(action);
        }

        // Exporter.removeFile runs only if the delete succeeded. Every throwable is swallowed, so
        // cleanup cannot change the chain's result.
        private void deleteFile(File file) throws Exception {
            try {
                String absolutePath = file.getAbsolutePath();
                if (file.delete()) {
                    Exporter.removeFile(absolutePath);
                }
            } catch (Throwable ignored) {}
        }

        private void releaseOverlay() throws Exception {
            if (progressOverlay != null) {
                progressOverlay.close();
            }
        }

        // Checks in order of precedence: a non-empty lookGuid wins. Otherwise both skuType and
        // skuGuid must be non-empty, while skuItemGuid and patternId are passed on even if empty.
        // Anything else gets a retry dialog. If the permission check fails, nothing happens here.
        private void handleResponse(SkuPatternInfo response) throws Exception {
            if (PermissionChecker.forActivity(getActivity()).pass()) {
                PreferenceHelper.setAiCamFirstLaunch(false);

                // Rebuilds an intent for the current activity with the same extras. It is nested
                // inside backTarget under the BACK_TARGET_INTENT key, and backTarget is what
                // launchCamera receives.
                Intent defaultIntent = new Intent(AppContext.getContext(), getActivity().getClass()); // Same Class as current Activity
                defaultIntent.putExtra("preview", preview);

                ActivityLauncher.putExtra(defaultIntent, "c_id", campaignId);
                ActivityLauncher.putExtra(defaultIntent, "rev", revision);
                ActivityLauncher.putExtra(defaultIntent, "classRev", classRevision);

                Intent backTarget = new Intent();
                backTarget.putExtra(getString(R.string.BACK_TARGET_INTENT), defaultIntent);
                if (!TextUtils.isEmpty(response.lookGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    ActivityLauncher.putExtra(backTarget, "Guid", response.lookGuid);
                    ActivityLauncher.launchCamera(getActivity(), backTarget);
                    getActivity().overridePendingTransition(0, 0);
                } else if (!TextUtils.isEmpty(response.skuType) && !TextUtils.isEmpty(response.skuGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    ActivityLauncher.putExtra(backTarget, "SkuType", response.skuType);
                    ActivityLauncher.putExtra(backTarget, "SkuGuid", response.skuGuid);
                    ActivityLauncher.putExtra(backTarget, "SkuItemGuid", response.skuItemGuid);
                    ActivityLauncher.putExtra(backTarget, "PatternGuid", response.patternId);
                    SkuUnit2.addSkuToWhiteList(response.skuGuid);
                    ActivityLauncher.launchCamera(getActivity(), backTarget);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    showErrorDialog(R.string.please_try_again);
                }
            }
        }

        // The message is picked from network availability at the moment the error arrives, not
        // from the error type.
        private void handleError(Throwable error) throws Exception {
            Log.debug("AiCamFragment", "", error);
            showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
        }
    };
    /**
     * Remaining attempts for startCameraWithRetry. It is reset to 3 in onResume and on each
     * onStarted. Trace: a first failure in startCamera does not count. The retries then fail
     * 3→2→1→0, rescheduling at 2 and 1 and showing the dialog at 0, so there are four attempts in
     * all.
     */
    private int retryCount = 3;

    /**
     * Disarms any existing helper before creating a new one, so at most one stays armed.
     */
    private void setPendingAction(Runnable runnable) {
        runPendingAction();
        pendingAction = new ExceptionHandlerActivity.UnexpectedTerminationHelper(runnable);
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.disarm();
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info("AiCamFragment", this.getClass().getName() + " Lifecycle: onCreateView");

        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);

        return rootView;
    }

    /**
     * Extras are read before bindViews because bindViews uses preview to show or hide the preview
     * label.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MakeoverScreen) {
            host = (MakeoverScreen) getActivity();
        }

        readIntentExtras();

        bindViews();

        setPendingAction(this::stopCamera);
    }

    /**
     * camera stays null until bindViews runs, so this is a no-op when called earlier.
     */
    private void stopCamera() {
        BaseCamera camera = this.camera;
        if (camera != null) camera.stop();
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        // With an upload in flight, the overlay and the stopped preview are left alone so the
        // pending result can still arrive. Otherwise any leftover overlay is closed, the camera is
        // started and SHOW is logged. The retry budget is reset in both cases.
        super.onResume();
        if (!isCapturing()) {
            if (progressOverlay != null) {
                progressOverlay.close();
            }
            startCamera();

            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        retryCount = 3;
    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        // The camera is stopped on pause and again on onDestroyView; stopCamera is null-safe, so
        // repeated calls are fine.
        super.onPause();
        stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Release Camera Context
        stopCamera();
    }

    @Override
    public void onDestroy() {
        runPendingAction();
        super.onDestroy();
    }

    private boolean isCapturing() {
        return disposable != null && !disposable.isDisposed();
    }

    /**
     * During a capture, back only cancels: disposing runs the chain's doFinally steps, the preview
     * restarts and the screen stays. Otherwise the destination is chosen in order: the
     * BACK_TARGET_FINISH extra, the BACK_TARGET_CLASS extra, launchBackTarget, the sender's return
     * intent, and finally LauncherActivity.
     */
    public void navigateBack() {
        if (isCapturing()) {
            disposable.dispose();
            startCamera();

            if (progressOverlay != null) {
                progressOverlay.close();
            }
            return;
        }

        if (ActivityUtils.isAlive(getActivity())) {
            Intent extraIntent = getActivity().getIntent();
            if (extraIntent != null) {
                if (extraIntent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                Class redirectCls = (Class) extraIntent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (redirectCls != null) {
                    startActivity(new Intent(Globals.getInstance().getApplicationContext(), redirectCls));
                    getActivity().finish();
                    return;
                }

                if (ActivityLauncher.launchBackTarget(getActivity())) {
                    return;
                }
            }

            if (IntentSenderHelper.hasSenderIntent(getActivity())) {
                startActivity(IntentSenderHelper.createReturnIntent(getActivity()));
            } else {
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
            }
            getActivity().finish();
        }
    }

    /**
     * The overlay is created only when permissions pass, so progressOverlay can stay null or hold
     * an earlier overlay. The shot button is disabled so that no second takePicture can start
     * until hideCaptureProgress runs.
     */
    private void showCaptureProgress() {
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            progressOverlay = (WindowOverlay) host.showBusy(0L, 0);
            progressOverlay.setVisible(true);
            progressOverlay.setAnchorView(ViewGroupUtils.findView(this.getActivity(), R.id.cameraBackButton));
            // A back press on the overlay goes through navigateBack, which cancels the in-flight
            // capture.
            progressOverlay.setBackPressListener(new OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    navigateBack();
                    return false;
                }
            });
        }
        shadowView.setVisibility(View.VISIBLE);
        showTransferring();

        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    /**
     * Reached only from startCamera after its permission check, so the snap UI comes back together
     * with the camera restart.
     */
    private void hideCaptureProgress() {
        shadowView.setVisibility(View.GONE);
        hideTransferring();
        backButton.setVisibility(View.VISIBLE);

        shotButton.setClickable(true);
        shotButton.setAlpha(1f);
    }

    /**
     * The OK handler is empty; the restart lives in the dismiss listener. startCamera then also
     * resets the capture UI.
     */
    private void showErrorDialog(int resId) {
        if (ActivityUtils.isAlive(getActivity())) {
            AlertDialog dialog =
                    new AlertDialog.Builder(getActivity())
                    .setDefaultStyle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setMessage(resId)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startCamera();
                }
            });
            dialog.show();
        }
    }

    /**
     * Missing extras leave the strings null and preview false. When the activity is not alive, the
     * fields keep their previous values.
     */
    private void readIntentExtras() {
        if (ActivityUtils.isAlive(getActivity())) {
            Intent extraIntent = getActivity().getIntent();

            campaignId = extraIntent.getStringExtra("c_id");
            revision = extraIntent.getStringExtra("rev");
            classRevision = extraIntent.getStringExtra("classRev");
            preview = extraIntent.getBooleanExtra("preview", false);
        }
    }

    /**
     * The view found here is cast to TextureViewCamera in startCamera and startCameraWithRetry.
     */
    private void bindViews() {
        camera = (BaseCamera) rootView.findViewById(R.id.ai_cam_camera_view);

        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until the camera view and its controller exist.
                if (camera == null || camera.getController() == null) {
                    return;
                }

                showCaptureProgress();

                new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();

                // If takePicture throws synchronously, the overlay is closed and the error dialog
                // is shown. Dismissing the dialog restarts the camera and re-enables the shot
                // button.
                try {
                    camera.getController().takePicture(captureCallback);
                } catch (Throwable e) {
                    Log.info("AiCamFragment", "", e);
                    if (progressOverlay != null) {
                        progressOverlay.close();
                    }
                    showErrorDialog(R.string.please_try_again);
                }
            }
        });

        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferringText = rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);
        titleView = (TextView) rootView.findViewById(R.id.ai_cam_top_bar_title);

        View previewText = rootView.findViewById(R.id.ai_cam_preview_text);
        previewText.setVisibility(preview ? View.VISIBLE : View.GONE);
    }

    /**
     * Installs a listener whose onError does not use up retries. It only stops the camera and
     * hands over to startCameraWithRetry after 1000 ms. The camera is started only if it is not
     * already running, and a synchronous throw is sent to that same onError. The capture UI is
     * hidden even when camera is null, as long as permissions pass.
     */
    private void startCamera() {
        if (PermissionChecker.forActivity(getActivity()).pass()) {
            if (camera != null) {

                cameraListener = new BaseCamera.LiveViewEventsListener() {
                    @Override
                    public void onStarted(BaseCamera camera) {
                        retryCount = 3; //reset camera retry
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.info("AiCamFragment", "", throwable);
                        if (AiCamFragment.this.camera != null) {
                            AiCamFragment.this.camera.stop();
                        }
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry(); //retry 3 times
                            }
                        }, 1000);
                    }

                    @Override
                    public void onStopped(BaseCamera camera) {

                    }
                };
                ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
                try {
                    if (!camera.isStarted()) {
                        camera.start(CameraUtils.getCameraConfig(getActivity()));
                    }
                } catch (Throwable e) {
                    Log.info("AiCamFragment", "", e);
                    final BaseCamera.LiveViewEventsListener cameraListener = this.cameraListener;
                    if (cameraListener != null) {
                        cameraListener.onError(e);
                    }
                }
            }

            hideCaptureProgress();
        }
    }

    /**
     * Unlike startCamera, this calls start without checking isStarted, and each failure uses up
     * one retry. When the budget hits zero it shows a timeout dialog whose dismissal goes back
     * through startCamera.
     */
    private void startCameraWithRetry() {
        if (PermissionChecker.forActivity(getActivity()).pass() && camera != null) {
            cameraListener = new BaseCamera.LiveViewEventsListener() {
                @Override
                public void onStarted(BaseCamera camera) {
                    retryCount = 3; //reset camera retry
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.info("AiCamFragment", "", throwable);
                    if (AiCamFragment.this.camera != null) {
                        AiCamFragment.this.camera.stop();
                    }

                    retryCount--; //count down remaining retries
                    if (retryCount > 0) {
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry(); //retry 3 times
                            }
                        }, 1000);
                    } else {
                        if (ActivityUtils.isAlive(getActivity())) {
                            final AlertDialog dialog =
                                    new AlertDialog.Builder(getActivity())
                                    .setDefaultStyle()
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setMessage(R.string.camera_take_picture_time_out)
                                    .create();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    startCamera();
                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onStopped(BaseCamera camera) {
                }
            };

            ((TextureViewCamera) camera).setCameraLiveViewEventsListener(cameraListener);
            try {
                camera.start(CameraUtils.getCameraConfig(getActivity()));
            } catch (Throwable e) {
                Log.info("AiCamFragment", "", e);
                final BaseCamera.LiveViewEventsListener cameraListener = this.cameraListener;
                if (cameraListener != null) {
                    cameraListener.onError(e);
                }
            }
        }
    }

    /**
     * Example: a 4000x3000 capture halves to 2000x1500, 1000x750 and 500x375. It stops there
     * because 187 is under 256, giving sampleSize 8. The final size is then computed from the
     * original dimensions: 4000*256/3000 = 341 (integer division), so 341x256.
     */
    private Bitmap decodeSampledBitmap(byte[] data) {
        // Get width and height
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;

        // Calculate inSampleSize
        BitmapFactory.Options ops = new BitmapFactory.Options();
        final int reqSize = 256;

        // Halves until either side would drop below reqSize, so inSampleSize is a power of two.
        // Any image under 512 on a side keeps 1.
        while(true){
            if (width/2 >= reqSize && height/2 >= reqSize){
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }else{
                break;
            }
        }

        // Decode bitmap with inSampleSize
        ops.inMutable = true;
        ops.inSampleSize = sampleSize;
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, ops);

        // Scale so that the shorter side becomes reqSize
        if (options.outWidth > options.outHeight) {
            width = (options.outWidth * reqSize) / options.outHeight;
            height = reqSize;
        } else {
            width = reqSize;
            height = (options.outHeight * reqSize) / options.outWidth;
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        return bitmap;
    }

    /**
     * The two hint texts swap visibility, and each time only the text that becomes visible plays
     * the fade-in animation.
     */
    private void showTransferring() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferringText.startAnimation(animation);
        transferringText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    private void hideTransferring() {
        transferringText.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(animation);
        snapHintText.setVisibility(View.VISIBLE);
    }
}
