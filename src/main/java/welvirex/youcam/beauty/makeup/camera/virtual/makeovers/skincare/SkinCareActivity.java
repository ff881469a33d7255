/*
 * Hosts the skin care live camera: after the splash checks and camera permission pass, it adds a
 * SkinCareFragment to cameraLayout and forwards key, back, activity-result and new-intent events
 * to it. The skipped flag set at the start of onCreate switches every override to plain base-class
 * behaviour. A new intent repeats the permission flow without adding another fragment, unless it
 * carries IGNORE_NEW_INTENT set to true, and then replaces the activity's intent. Denied
 * permission finishes the activity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSkincareLivecam;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;

public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment skinCareFragment;
    /**
     * Set once in onCreate; true means a splash check failed and each override only calls super.
     */
    private boolean skipped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is discarded in both branches because null is passed to super.
        this.skipped = !SplashActivity.isReady(this) || !SplashActivity.isLaunchAllowed(this);
        if(this.skipped) {
            super.onCreate((Bundle)null);
        } else {
            super.onCreate((Bundle)null);
            Log.debug("SkinCareActivity", "Create");
            this.setContentView(R.layout.activity_skin_care);
            this.runWithCameraPermission(new Runnable() {
                @Override
                public void run() {
                    SkinCareActivity.this.skinCareFragment = new SkinCareFragment();
                    // commitAllowingStateLoss lets the add succeed even when the asynchronous
                    // grant comes after state was saved.
                    SkinCareActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, SkinCareActivity.this.skinCareFragment).commitAllowingStateLoss();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        if(this.skipped) {
            super.onPause();
        } else {
            super.onPause();
            (new YMKSkincareLivecam.Builder("enter_background")).send();
        }

    }

    private PermissionRequest.FlowBuilder buildPermissionRequest() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(this.skipped) {
            return super.onKeyDown(keyCode, event);
        } else {
            // Key down is consumed only when the fragment reports keyCode as a capture key;
            // otherwise the base class handles it.
            boolean consumed = this.skinCareFragment != null?this.skinCareFragment.onKeyDown(keyCode):false;
            return consumed || super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(this.skipped) {
            return super.onKeyUp(keyCode, event);
        } else {
            // Key up uses the fragment's adjust-key test instead, with the same fallback to the
            // base class.
            boolean consumed = this.skinCareFragment != null?this.skinCareFragment.onKeyUp(keyCode):false;
            return consumed || super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void handleBackPress() {
        if(this.skipped) {
            super.handleBackPress();
        } else if(this.skinCareFragment != null) {
            this.skinCareFragment.onBackPressed();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(this.skipped) {
            super.onNewIntent(intent);
        } else {
            Log.debug("SkinCareActivity", "NewIntent");
            super.onNewIntent(intent);
            // An ignored intent returns before setIntent, so getIntent keeps returning the
            // previous intent.
            if(intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
                return;
            }

            // Null means the permission check and CameraCtrl's result handling run again, but no
            // second fragment is added.
            this.runWithCameraPermission((Runnable)null);
            // Later getIntent calls, such as in the fragment's back listener reading back-target
            // extras, see this new intent.
            this.setIntent(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(this.skipped) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.verbose("SkinCareActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
            super.onActivityResult(requestCode, resultCode, data);
            if(this.skinCareFragment != null) {
                // Results are also passed on to the fragment, whose own handler reacts to request
                // code 999.
                this.skinCareFragment.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    private void runWithCameraPermission(final Runnable onGranted) {
        final PermissionRequest permissionRequest = this.buildPermissionRequest().build();
        permissionRequest.request().subscribe(new PermissionRequest.FlowCallback(permissionRequest) {
            @Override
            public void onGranted() {
                // CameraCtrl processes the granted request before the optional runnable runs.
                CameraCtrl.handlePermissionResult(SkinCareActivity.this, permissionRequest);
                if(onGranted != null) {
                    onGranted.run();
                }

            }

            @Override
            public void onDenied() {
                SkinCareActivity.this.finish();
            }
        }, MainScheduler.ERROR_CONSUMER);
    }
}
