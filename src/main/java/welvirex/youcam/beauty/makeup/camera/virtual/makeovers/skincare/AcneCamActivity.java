/*
 * Hosts the acne camera screen: once the splash checks pass and camera permission is granted, it
 * adds an AcneCamFragment into the cameraLayout container and then forwards back presses and new
 * intents to it. The skipped flag is set first in onCreate and decides, for every later callback,
 * whether the activity does its own work or only defers to BaseFragmentActivity. If permission is
 * denied the activity finishes, so the fragment field can stay null, and each forward checks for
 * that.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKAcneCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;

public class AcneCamActivity extends BaseFragmentActivity {
    private AcneCamFragment acneCamFragment;
    /**
     * True when either splash check failed in onCreate; handleBackPress and onPause read it to
     * fall back to base-class behaviour only.
     */
    private boolean skipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both branches pass null to super, so saved state is dropped and no earlier fragment is
        // restored from it.
        this.skipped = !SplashActivity.isReady(this) || !SplashActivity.isLaunchAllowed(this);
        if(this.skipped) {
            super.onCreate((Bundle)null);
        } else {
            super.onCreate((Bundle)null);
            Log.debug("AcneCamActivity", "Create");
            this.setContentView(R.layout.activity_acne_cam);
            // The permission result arrives asynchronously, so acneCamFragment stays null until
            // the grant runs this runnable.
            this.runWithCameraPermission(new Runnable() {
                @Override
                public void run() {
                    AcneCamActivity.this.acneCamFragment = new AcneCamFragment();
                    // commitAllowingStateLoss lets the add go through even if the grant arrives
                    // after the activity has saved its state.
                    AcneCamActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, AcneCamActivity.this.acneCamFragment).commitAllowingStateLoss();
                }
            });
        }
    }

    private PermissionRequest.FlowBuilder buildPermissionRequest() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    private void runWithCameraPermission(final Runnable onGranted) {
        final PermissionRequest permissionRequest = this.buildPermissionRequest().build();
        permissionRequest.request().subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
            @Override
            public void onGranted() {
                // CameraCtrl processes the granted request before the caller's runnable runs.
                CameraCtrl.handlePermissionResult(AcneCamActivity.this, permissionRequest);
                if(onGranted != null) {
                    onGranted.run();
                }

            }

            @Override
            public void onDenied() {
                AcneCamActivity.this.finish();
            }
        }, MainScheduler.ERROR_CONSUMER);
    }

    @Override
    public void handleBackPress() {
        if(this.skipped) {
            super.handleBackPress();
        } else if(this.acneCamFragment != null) {
            this.acneCamFragment.onBackPressed();
        }

    }

    @Override
    protected void onPause() {
        if(this.skipped) {
            super.onPause();
        } else {
            super.onPause();
            YMKAcneCamEvent.create("enter_background").send();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Forwarded without checking skipped; does nothing while the fragment has not been
        // created.
        if(this.acneCamFragment != null) {
            this.acneCamFragment.onNewIntent(intent);
        }

    }
}
