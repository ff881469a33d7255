package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareDailyActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

/**
 * The app's navigator: opens the home screen, the live camera, the skin care screens and the
 * back targets that a screen was started with.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /** Opens the home screen over the app's other screens; any context will do. */
    public static void launchHome(Context context) {
        context.startActivity(new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** Opens the live makeup camera with the extras of the given intent (look, SKU, source...). */
    public static void launchCamera(Context context, Intent extras) {
        Intent intent = new Intent(context, CameraActivity.class).putExtras(extras);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** True when the screen was started with a class to go back to. */
    public static boolean hasBackTargetClass(Activity activity) {
        return activity.getIntent().getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)) != null;
    }

    /**
     * Starts the intent that the screen was started with as its back target, and closes the
     * screen.
     * @return false when there is none
     */
    public static boolean launchBackTarget(Activity activity) {
        Intent target = activity.getIntent().getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
        if (target == null) {
            return false;
        }
        activity.startActivity(target);
        activity.finish();
        return true;
    }

    /** Puts a text extra, leaving out an empty value. */
    public static void putExtra(Intent intent, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    /** Opens the skin care camera. */
    public static void openSkinCare(Activity activity) {
        activity.startActivity(new Intent(activity, SkinCareActivity.class));
    }

    /**
     * Opens a skin care screen (the camera or the diary) on a score, with the camera it goes back
     * to.
     */
    public static void openSkinCare(Activity activity, Class<?> target, boolean backToMakeupCam, SkinCareDaily.Score score,
                                    boolean facingBack, String brandCenterKey, boolean queryWholeLog) {
        activity.startActivity(skinCareIntent(activity, target, score, facingBack, brandCenterKey)
                .putExtra("SKINCAM_BACK_TO_MAKEUPCAM", backToMakeupCam)
                .putExtra("QUERY_WHOLE_LOG", queryWholeLog));
    }

    /** Opens the skin diary on a score; initAcne opens it on the acne record. */
    public static void openSkinCareDaily(Activity activity, boolean queryWholeLog, SkinCareDaily.Score score,
                                         boolean facingBack, String brandCenterKey, boolean initAcne) {
        activity.startActivity(skinCareIntent(activity, SkinCareDailyActivity.class, score, facingBack, brandCenterKey)
                .putExtra("QUERY_WHOLE_LOG", queryWholeLog)
                .putExtra("DIARY_INIT_ACNE", initAcne));
    }

    private static Intent skinCareIntent(Activity activity, Class<?> target, SkinCareDaily.Score score, boolean facingBack,
                                         String brandCenterKey) {
        return new Intent(activity, target)
                .putExtra("SELECTED_SCORE", score.ordinal())
                .putExtra("CAMERA_FACING_BACK", facingBack)
                .putExtra("BRAND_CENTER_KEY", brandCenterKey);
    }
}
