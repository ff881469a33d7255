package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.pf.common.permission.ActivityPermissions;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLauncherTileClicksEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.PermissionHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/**
 * Click handler for the camera tile: guards against repeat taps, requests camera permissions, then
 * opens either the consultation deep link or the live camera.
 */
class LauncherFragment$27 implements android.view.View.OnClickListener {
    final LauncherFragment fragment;

    LauncherFragment$27(LauncherFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Outside consultation mode the hint is dismissed for good by recording it as shown before
        // hiding it.
        if (!QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && this.fragment.cameraHintView != null) {
            PreferenceHelper.setCameraHintShown(true);
            this.fragment.cameraHintView.setVisibility(4);
        }

        Log.debug("YMK173022-0001", "MemoryDumper");
        Log.debug("YMK173022-0001", "showNoCameraHint");
        // When the no-camera hint is shown the click is consumed and nothing is launched or
        // locked.
        if (this.fragment.showNoCameraHint()) {
            Log.debug("YMK173022-0001", "showNoCameraHint return");
            return;
        }

        Log.debug("YMK173022-0001", "isButtonClicked=" + this.fragment.isButtonClicked);
        // Ignores repeat taps while a launch is already in progress; the flag is set below and
        // never cleared here.
        if (this.fragment.isButtonClicked) {
            Log.debug("YMK173022-0001", "isButtonClicked return");
            return;
        }

        // Set before any asynchronous work so a second tap arriving during the permission request
        // returns early.
        this.fragment.isButtonClicked = true;
        Log.debug("YMK173022-0001", "setButtonClickable");
        this.fragment.setButtonClickable(false);
        // A dead activity cannot host the permission dialog, so the request is skipped while the
        // button stays locked.
        if (ActivityUtils.isAlive(this.fragment.getActivity())) {
            Log.debug("YMK173022-0001", "createCameraPermissions");
            PermissionRequest permissions = this.createCameraPermissions(this.fragment.getActivity());
            Log.debug("YMK173022-0001", "RuntimePermissions#requestPermissions");

            class CameraPermissionCallback extends PermissionRequest.FlowCallback {
                final LauncherFragment$27 listener;

                CameraPermissionCallback(LauncherFragment$27 listener, PermissionRequest request, int requestCode) {
                    // Request code 1 identifies this permission request to the callback base
                    // class.
                    super(request, requestCode);
                    this.listener = listener;
                }

                @Override
                public void onGranted() {
                    Log.debug("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
                    // Runs on the main thread because the subscription below uses MainScheduler.
                    CameraCtrl.handlePermissionResult(this.listener.fragment.getActivity(), permissions);
                    Log.debug("YMK173022-0001", "goNextPage");
                    this.listener.goNextPage();
                }
            }

            permissions.request().subscribe(new CameraPermissionCallback(this, permissions, 1), MainScheduler.ERROR_CONSUMER);
        }

        Log.debug("YMK173022-0001", "end of method");
    }

    /**
     * Builds a request where the camera's required permissions must be granted and the optional
     * ones may be declined; the string resource is the failure message.
     */
    private PermissionRequest createCameraPermissions(Activity activity) {
        ActivityPermissions.checkNotNull(activity);
        return PermissionHelper.builder(activity, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions()).optionalPermissions(CameraCtrl.getOptionalPermissions()).build();
    }

    final void goNextPage() {
        // Re-checks permissions for both the activity and the fragment because either may have
        // lost them while the request was pending.
        if (!PermissionChecker.allOf(PermissionChecker.forActivity(this.fragment.getActivity()), PermissionChecker.forFragment(this.fragment)).pass()) {
            return;
        }

        Log.debug("YMK173022-0001", "getMakeupCamDeepLink");
        String deepLink = ConsultationModeUnit.getConsultationItem().getMakeupCamDeepLink();
        Log.debug("YMK173022-0001", "check consultation mode and deep link");
        // A deep link is followed only in consultation mode and only when non-empty; otherwise the
        // normal camera flow runs.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() && (!deepLink.isEmpty())) {
            Log.debug("YMK173022-0001", "startDeepLink");
            this.startDeepLink(deepLink);
            return;
        }

        Log.debug("YMK173022-0001", "logEvent");
        this.logLauncherEvents();
        Log.debug("YMK173022-0001", "startCameraActivity");
        this.startCameraActivity();
        this.fragment.meraAD.ADD_Chalao();
    }

    /**
     * Any failure from the action URL, including runtime errors, is logged to both logs and shown
     * as an unsupported deep link dialog instead of crashing.
     */
    private void startDeepLink(String deepLinkUrl) {
        try {
            Log.debug("YMK173022-0001", "startActivityByActionUrl start");
            ActionUrlHelper.startActivityByActionUrl(deepLinkUrl, this.fragment.getActivity(), new Intent());
            Log.debug("YMK173022-0001", "startActivityByActionUrl end");
        } catch (Throwable e) {
            Log.debug("YMK173022-0001", "startActivityByActionUrl failed", e);
            ConsultationLog.log("YMK173022-0001", " startActivityByActionUrl failed", e);
            ActionUrlHelper.showAlertDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Log.debug("YMK173022-0001", "showAlertDialog end", e);
        }
    }

    private void logLauncherEvents() {
        new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
    }

    private void startCameraActivity() {
        // The camera is started and this activity finished only when the fragment passes its
        // permission check.
        Log.debug("YMK173022-0001", "HangUp.filter(LauncherFragment)");
        if (PermissionChecker.forFragment(this.fragment).pass()) {
            Log.debug("YMK173022-0001", "startCameraActivity");
            ActivityLauncher.launchCamera(((Context)this.fragment.getActivity()), new Intent());
            Log.debug("YMK173022-0001", "finish Activity");
            this.fragment.finishActivity();
        }
    }
}
