package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LocationTracker;

/**
 * The live makeup camera controller: which camera a launch asks for (read off the launching
 * intent), the permissions every camera screen asks for, and what it does once they are answered.
 */
public class CameraCtrl {
    /** Called when the camera is left, so the screen can go back to where the user came from. */
    public interface Listener {
        void goBackAndFinish();
    }

    /** The camera itself; without it no camera screen opens. */
    public static Collection<String> getRequiredPermissions() {
        return Collections.singletonList(Manifest.permission.CAMERA);
    }

    /** Saving photos and tagging them with the place; the camera works without them. */
    public static Collection<String> getOptionalPermissions() {
        return Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs after a camera permission flow: once the location permission is held, the location
     * is fetched so that photos taken from now on can carry it.
     */
    public static void handlePermissionResult(Activity activity, PermissionRequest request) {
        if (activity != null && PermissionRequest.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationTracker.getInstance().updateLocation(null);
        }
    }

    public static boolean isLiveCam(Intent intent) {
        return isLaunchOf(intent, "LiveCameraActivity") || extra(intent, "LiveCameraMode");
    }

    /** The live preview camera, which records video. */
    public static boolean isVideoCam(Intent intent) {
        return isLaunchOf(intent, "LivePreviewActivity");
    }

    /** The camera that tries on the looks an AI beauty advisor picked. */
    public static boolean isLiveLookCam(Intent intent) {
        return isLaunchOf(intent, "AiBaTryLookCameraActivity");
    }

    public static boolean isShopCam(Intent intent) {
        return isLaunchOf(intent, "ShopCameraActivity") || extra(intent, "ShopCameraMode");
    }

    public static boolean isHairCam(Intent intent) {
        return isLaunchOf(intent, "HairCameraActivity") || extra(intent, "HairCamMode");
    }

    public static boolean isShopHairCam(Intent intent) {
        return isShopCam(intent) && isHairCam(intent);
    }

    public static boolean isNailCam(Intent intent) {
        return extra(intent, "NailCamMode");
    }

    /** The camera opens on its hair tab. */
    public static boolean isHairTabRequested(Intent intent) {
        return extra(intent, "HairCamTab");
    }

    /** A page opened from the camera shows the camera's live effect. */
    public static boolean isFromCamera(Intent intent) {
        return extra(intent, "INTENT_FROM_CAMERA");
    }

    /** The keys, besides the camera key and enter, that take a photo: a d-pad centre or a headset (selfie stick) button. */
    public static boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    private static boolean extra(Intent intent, String name) {
        return intent != null && intent.getBooleanExtra(name, false);
    }

    private static boolean isLaunchOf(Intent intent, String activityName) {
        ComponentName component = intent != null ? intent.getComponent() : null;
        return component != null && component.getClassName().endsWith(".makeoversactivity." + activityName);
    }
}
