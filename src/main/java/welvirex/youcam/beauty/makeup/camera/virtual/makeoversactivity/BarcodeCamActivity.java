/*
 * Shows a CameraFragment inside the barcode layout, but only after the camera permissions are
 * granted. onCreate requests permission and adds the fragment on success. onNewIntent requests
 * again without adding a fragment, and a denial on either path closes the activity. Back presses
 * reach the fragment once it exists.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFragment;

public class BarcodeCamActivity extends BaseFragmentActivity
{
    private static final String TAG = "BarcodeCamActivity";

    /**
     * Stays null until the permission grant runs showCameraFragment.
     */
    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.debug(TAG, "onCreate");

        setContentView(R.layout.activity_barcode);
        // The fragment is added from the grant callback, not directly, so no camera view is
        // created before permission is held.
        checkCameraPermission(this::showCameraFragment);
    }

    private void showCameraFragment()
    {
        cameraFragment = new CameraFragment();
        // The grant callback can arrive after the activity has saved its state.
        // commitAllowingStateLoss lets the transaction go through then instead of throwing
        // IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    @Override
    public void handleBackPress()
    {
        // Before permission is granted there is no fragment, so a back press does nothing here.
        CameraFragment fragment = cameraFragment;
        if (fragment != null) {
            fragment.handleBackPress();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.debug(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Passing a null action re-checks permission without adding a second fragment, but a
        // denial still finishes the activity.
        checkCameraPermission(null);
        // Called after the check so that getIntent returns the newest intent from here on.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.verbose(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Requests the camera permissions; runs the action once they are granted, closes the activity otherwise.
    private void checkCameraPermission(Runnable action)
    {
        PermissionRequest request = createPermissionRequest().build();

        request.request().subscribe(new PermissionRequest.FlowCallback(request)
        {
            @Override
            public void onGranted()
            {
                // CameraCtrl handles the permission result before the action runs, so the fragment
                // is created only after that handling is done.
                CameraCtrl.handlePermissionResult(BarcodeCamActivity.this, request);

                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onDenied()
            {
                BarcodeCamActivity.this.finish();
            }
        }, MainScheduler.ERROR_CONSUMER);
    }

    private PermissionRequest.FlowBuilder createPermissionRequest()
    {
        // The camera permissions are split into required and optional sets. The string resource
        // supplies the failure message, and PromotionWebViewerActivity is given as the fallback
        // activity.
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .fallbackActivity(PromotionWebViewerActivity.class);
    }
}
