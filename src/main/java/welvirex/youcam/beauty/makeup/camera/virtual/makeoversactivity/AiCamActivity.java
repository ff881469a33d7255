/*
 * Hosts AiCamFragment in the camera layout and adds it only once the camera permissions are
 * granted; a denial finishes the activity. The fragment reference is shared by the back-press and
 * activity-result forwarding, and both do nothing until the fragment exists. A new intent repeats
 * the permission request without adding another fragment, then replaces the activity's intent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import com.pf.common.rx.MainScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.AiCamFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;

public final class AiCamActivity extends BaseFragmentActivity {
    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means fragments from a previous instance are
        // not restored; a fresh fragment is added after permission.
        super.onCreate(null);
        Log.debug("AiCamActivity", "Create");
        setContentView(R.layout.activity_skin_care);
        requestCameraPermission(() -> addCameraFragment());
    }

    private void addCameraFragment() {
        cameraFragment = new AiCamFragment();
        // commitAllowingStateLoss lets the add go through even if the grant arrives after the
        // state is saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    private PermissionRequest.FlowBuilder createCameraPermissionRequest() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .fallbackActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPress() {
        // Before the fragment is added, the back press is ignored.
        if (cameraFragment != null) {
            cameraFragment.navigateBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("AiCamActivity", "NewIntent");
        super.onNewIntent(intent);

        // With a null callback, a grant only runs handlePermissionResult and adds no second
        // fragment.
        requestCameraPermission(null);
        // getIntent returns the new intent only from this point on.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("AiCamActivity", "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode+" data:"+data);
        super.onActivityResult(requestCode, resultCode, data);
        if (null != cameraFragment) {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestCameraPermission(Runnable onGranted) {
        final PermissionRequest request = createCameraPermissionRequest().build();
        request.request().subscribe(new PermissionRequest.FlowCallback(request) {
            @Override
            public void onGranted() {
                // The permission result is handed to CameraCtrl before the caller's callback runs.
                CameraCtrl.handlePermissionResult(AiCamActivity.this, request);
                if (onGranted != null) onGranted.run();
            }

            @Override
            public void onDenied() {
                finish();
            }
        }, MainScheduler.ERROR_CONSUMER);
    }
}
