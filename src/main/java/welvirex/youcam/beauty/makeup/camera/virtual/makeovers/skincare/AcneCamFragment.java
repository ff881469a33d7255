/*
 * Runs the acne camera inside AcneCamActivity: onActivityCreated builds an AcneCameraCtrl over the
 * inflated layout's GPUImageCameraView and registers it as the surface holder callback. Resume,
 * pause, destroy, back and new-intent calls are then forwarded to that controller. When the
 * controller reports an image ready, the listener leaves the page, choosing the destination from
 * the host intent's back-target extras, ActivityLauncher, a sender intent or LauncherActivity. A
 * termination helper armed in onActivityCreated holds a runnable that stops the camera, and it is
 * disarmed before leaving and on destroy.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleManager;
import com.pf.makeupcam.camera.GPUImageCameraView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExceptionHandlerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

public class AcneCamFragment extends Fragment {
    /**
     * Null until onActivityCreated, which is why onResume, onPause, onDestroy, back and new-intent
     * forwarding all check it.
     */
    private AcneCameraCtrl cameraCtrl;
    private ExceptionHandlerActivity.UnexpectedTerminationHelper terminationHelper;
    private View rootView;
    private GPUImageCameraView cameraView;
    /**
     * Exit order: BACK_TARGET_FINISH set to true only finishes; otherwise a BACK_TARGET_CLASS
     * extra starts that class and finishes; otherwise ActivityLauncher.launchBackTarget gets a
     * chance and, if it returns true, nothing more is done here; otherwise the sender's return
     * intent or LauncherActivity is started and the activity finishes.
     */
    private final AcneCameraCtrl.ImageReadyListener imageReadyListener = new AcneCameraCtrl.ImageReadyListener() {
        @Override
        public void onImageReady() {
            // Disarmed first so the stop-camera runnable stays out of a deliberate exit.
            AcneCamFragment.this.disarmTerminationHandler();
            // The fragment may already be detached when the callback arrives; then no navigation
            // happens.
            if(AcneCamFragment.this.getActivity() != null) {
                Intent intent = AcneCamFragment.this.getActivity().getIntent();
                if(intent != null) {
                    if(intent.getBooleanExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        AcneCamFragment.this.getActivity().finish();
                        return;
                    }

                    Class intentClazz = (Class)intent.getSerializableExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                    if(intentClazz != null) {
                        Intent e = new Intent(Globals.getInstance().getApplicationContext(), intentClazz);
                        AcneCamFragment.this.startActivity(e);
                        AcneCamFragment.this.getActivity().finish();
                        return;
                    }

                    if(ActivityLauncher.launchBackTarget(AcneCamFragment.this.getActivity())) {
                        return;
                    }
                }

                // Also reached when the host intent is null, skipping all back-target checks.
                if(IntentSenderHelper.hasSenderIntent(AcneCamFragment.this.getActivity())) {
                    AcneCamFragment.this.startActivity(IntentSenderHelper.createReturnIntent(AcneCamFragment.this.getActivity()));
                } else {
                    Intent intent1 = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    AcneCamFragment.this.startActivity(intent1);
                }

                AcneCamFragment.this.getActivity().finish();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.cameraCtrl != null) {
            this.cameraCtrl.onResume();
        }

        // Sets this page's marker on resume; onPause stores the same marker as the paused page.
        StatusManager.getInstance().setImagePath("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.cameraCtrl != null) {
            this.cameraCtrl.onPause();
        }

        Globals.getInstance().setPausedPage("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BeautifierManager.getInstance is called only for its side effect, since the returned
        // instance is discarded.
        BeautyCircleManager.initialize();
        BeautifierManager.getInstance();
        this.setTerminationHandler(new Runnable() {
            @Override
            public void run() {
                if(AcneCamFragment.this.cameraCtrl != null) {
                    AcneCamFragment.this.cameraCtrl.stopCamera();
                }

            }
        });
        this.cameraView = (GPUImageCameraView)this.rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity must implement MakeoverScreen, otherwise this cast throws
        // ClassCastException.
        this.cameraCtrl = new AcneCameraCtrl(this.getActivity(), (MakeoverScreen)this.getActivity(), this.rootView, this.cameraView, this.imageReadyListener);
        // The controller's onCreate runs before it is added as holder callback, so it is set up
        // before any surface event reaches it.
        this.cameraCtrl.onCreate();
        this.cameraView.getHolder().addCallback(this.cameraCtrl);
    }

    /**
     * Disarms any earlier helper first so only the newest runnable stays armed.
     */
    protected final void setTerminationHandler(Runnable r) {
        this.disarmTerminationHandler();
        this.terminationHelper = new ExceptionHandlerActivity.UnexpectedTerminationHelper(r);
    }

    protected final void disarmTerminationHandler() {
        if(this.terminationHelper != null) {
            this.terminationHelper.disarm();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disarmed before the controller is destroyed so the stop-camera runnable is not left
        // armed afterwards.
        this.disarmTerminationHandler();
        if(this.cameraCtrl != null) {
            this.cameraCtrl.onDestroy();
        }

    }

    public boolean onBackPressed() {
        // Returns false while no controller exists; otherwise whatever the controller reports.
        return this.cameraCtrl != null && this.cameraCtrl.onBackPressed();
    }

    public void onNewIntent(Intent intent) {
        if(this.cameraCtrl != null) {
            this.cameraCtrl.onNewIntent(intent);
        }

    }
}
