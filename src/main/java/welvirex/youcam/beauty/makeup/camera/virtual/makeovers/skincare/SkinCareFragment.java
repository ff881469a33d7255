/*
 * Runs the skin care camera page: onActivityCreated resets the shared image state, builds a
 * SkinCareCtrl over the layout's GPUImageCameraView, registers it as surface callback and then
 * reports any pending benchmark result. Fragment lifecycle calls map onto the controller's start,
 * resume, pause, stop and destroy, and key and back events from SkinCareActivity are answered by
 * the controller's tests. On resume, a GPU benchmark that has not been done is started for result
 * instead of resuming the camera, and a result other than RESULT_OK leaves the page through the
 * same back listener the controller uses. A termination helper holds a runnable that stops the
 * camera and is disarmed when the page is left normally.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.BenchmarkResultEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExceptionHandlerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.GpuBenchmarkActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

public class SkinCareFragment extends Fragment {
    /**
     * Created in onActivityCreated and set to null in onDestroy; onStart, onResume, onPause and
     * onStop use it without a null check, while the key and back methods check.
     */
    private SkinCareCtrl skinCareCtrl;
    private ExceptionHandlerActivity.UnexpectedTerminationHelper terminationHelper;
    private View rootView;
    private GPUImageCameraView cameraView;
    /**
     * Exit path shared by the controller and onActivityResult. Order: BACK_TARGET_FINISH set to
     * true only finishes; else a BACK_TARGET_CLASS extra starts that class and finishes; else
     * ActivityLauncher.launchBackTarget may handle it and end here; else the sender's return
     * intent or LauncherActivity starts and the activity finishes.
     */
    private final SkinCareCtrl.BackListener backListener = new SkinCareCtrl.BackListener() {
        @Override
        public void onBack() {
            // Disarmed first so leaving on purpose does not keep the stop-camera runnable armed.
            SkinCareFragment.this.disarmTerminationHandler();
            // When the fragment is detached no navigation happens at all.
            if(SkinCareFragment.this.getActivity() != null) {
                Intent intent = SkinCareFragment.this.getActivity().getIntent();
                if(intent != null) {
                    if(intent.getBooleanExtra(SkinCareFragment.this.getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        SkinCareFragment.this.getActivity().finish();
                        return;
                    }

                    Class intentClazz = (Class)intent.getSerializableExtra(SkinCareFragment.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                    if(intentClazz != null) {
                        Intent e = new Intent(Globals.getInstance().getApplicationContext(), intentClazz);
                        SkinCareFragment.this.startActivity(e);
                        SkinCareFragment.this.getActivity().finish();
                        return;
                    }

                    if(ActivityLauncher.launchBackTarget(SkinCareFragment.this.getActivity())) {
                        return;
                    }
                }

                if(IntentSenderHelper.hasSenderIntent(SkinCareFragment.this.getActivity())) {
                    SkinCareFragment.this.startActivity(IntentSenderHelper.createReturnIntent(SkinCareFragment.this.getActivity()));
                } else {
                    Intent intent1 = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    SkinCareFragment.this.startActivity(intent1);
                }

                SkinCareFragment.this.getActivity().finish();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("SkinCareFragment", this.getClass().getName() + " Lifecycle: onCreateView");
        this.rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircleManager.initialize();
        // Image state is reset before the controller is created, so the controller starts from
        // cleared state.
        this.resetImageState();
        BeautifierManager.getInstance();
        this.setTerminationHandler(new Runnable() {
            @Override
            public void run() {
                if(SkinCareFragment.this.skinCareCtrl != null) {
                    SkinCareFragment.this.skinCareCtrl.stopCamera();
                }

            }
        });
        this.cameraView = (GPUImageCameraView)this.rootView.findViewById(R.id.cameraGLSurfaceView);
        this.skinCareCtrl = new SkinCareCtrl(this.getActivity(), (MakeoverScreen)this.getActivity(), this.rootView, this.cameraView, this.backListener);
        this.skinCareCtrl.create();
        this.cameraView.getHolder().addCallback(this.skinCareCtrl);
        // Runs after the controller is set up; sends a result at most once per pending flag.
        this.reportBenchmarkResult();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.debug("SkinCareFragment", "Start");
        this.skinCareCtrl.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("SkinCareFragment", "Resume");
        // Clears the paused-page marker that onPause sets to skinCareView.
        Globals.getInstance().setPausedPage((String)null);
        // Without camera permission the controller is not resumed and the image path and states
        // are left untouched.
        if(!this.skinCareCtrl.hasCameraPermission()) {
            return;
        }

        // While the benchmark activity is started the camera is not resumed here; a later onResume
        // resumes it once the benchmark counts as done.
        if(!this.launchGpuBenchmarkIfNeeded()) {
            this.skinCareCtrl.resume();
        }

        StatusManager.getInstance().setImagePath("skinCareView");
        // Image states are kept while the share page is showing and cleared otherwise.
        if(!CameraRedirectPageUnit.isSharePageShowing(this.getActivity())) {
            StatusManager.getInstance().clearImageStates();
        }

    }

    @Override
    public void onPause() {
        Log.debug("SkinCareFragment", "Pause");
        this.skinCareCtrl.pause();
        Globals.getInstance().setPausedPage("skinCareView");
        // The helper is disarmed only when the activity is finishing; a plain pause keeps it
        // armed.
        if(this.getActivity() != null && this.getActivity().isFinishing()) {
            this.disarmTerminationHandler();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.debug("SkinCareFragment", "Stop");
        this.skinCareCtrl.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.debug("SkinCareFragment", "Destroy");
        // The callback is removed before destroy so no surface events reach a destroyed
        // controller; the field is then nulled so key and back calls return false.
        this.cameraView.getHolder().removeCallback(this.skinCareCtrl);
        this.skinCareCtrl.destroy();
        this.skinCareCtrl = null;
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode) {
        // False when no controller exists; otherwise whether the controller counts keyCode as a
        // capture key.
        return this.skinCareCtrl != null && this.skinCareCtrl.isCaptureKey(keyCode);
    }

    public boolean onKeyUp(int keyCode) {
        // Uses the adjust-key test, so key up and key down consume different key sets.
        return this.skinCareCtrl != null && this.skinCareCtrl.isAdjustKey(keyCode);
    }

    public boolean onBackPressed() {
        return this.skinCareCtrl != null && this.skinCareCtrl.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.verbose("SkinCareFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the benchmark without RESULT_OK closes this page
        if(requestCode == 999 && resultCode != Activity.RESULT_OK) {
            // Leaves the page with the same navigation order as when the controller asks to go
            // back.
            this.backListener.onBack();
        }

    }

    // Starts the GPU benchmark when it has not been run yet; returns whether it was started
    private boolean launchGpuBenchmarkIfNeeded() {
        if(QuickLaunchHelper.isBenchmarkDone()) {
            return false;
        } else {
            // TRIGGER_SOURCE carries the ordinal of the CAMERA source, and 999 is the request code
            // that onActivityResult checks.
            Intent intent = (new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class)).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
            this.startActivityForResult(intent, 999);
            return true;
        }
    }

    private void resetImageState() {
        // Releases the image under id -7, clears all image states and then sets both ids -1 and -7
        // with a null UUID.
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID)null);
        StatusManager.getInstance().setImageId(-7L, (UUID)null);
    }

    private static void reportBenchmarkResult() {
        // Sends only when the benchmark is done and its result is still pending; marking it
        // reported afterwards stops later calls from sending it again.
        if(QuickLaunchHelper.isBenchmarkDone() && QuickLaunchHelper.isResultPending()) {
            BenchmarkResultEvent
                    .newBuilder()
                    .setCpuFps(QuickLaunchHelper.getCpuBenchmark())
                    .setGpuFps(QuickLaunchHelper.getGpuBenchmark())
                    .send();
            QuickLaunchHelper.markResultReported();
        }

    }

    /**
     * Disarms any earlier helper first so only the newest runnable stays armed.
     */
    protected final void setTerminationHandler(Runnable r) {
        this.disarmTerminationHandler();
        this.terminationHelper = new ExceptionHandlerActivity.UnexpectedTerminationHelper(r);
    }

    protected final void disarmTerminationHandler() {
        // Safe to call before any helper exists, since a null helper is skipped.
        if(this.terminationHelper != null) {
            this.terminationHelper.disarm();
        }

    }
}
