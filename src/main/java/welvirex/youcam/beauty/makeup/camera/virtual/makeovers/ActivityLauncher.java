package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.rx.MainScheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.SkinCareDailyActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneCallingEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.VideoConsultationUserActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BCRegisterActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BrandWallActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.IAPWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LookHowToWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;

/**
 * The app's navigator: opens the home screen, the live camera, the photo picker, the skin care,
 * web, store, sign-in and video consultation screens, and the back targets that a screen was
 * started with.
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
     * Opens the skin diary on a score; back from it goes to the target (the skin care camera that
     * opens it), and from there to the makeup camera when backToMakeupCam.
     */
    public static void openSkinCare(Activity activity, Class<?> target, boolean backToMakeupCam, SkinCareDaily.Score score,
                                    boolean facingBack, String brandCenterKey, boolean queryWholeLog) {
        activity.startActivity(skinCareIntent(activity, SkinCareDailyActivity.class, score, facingBack, brandCenterKey)
                .putExtra(activity.getString(R.string.BACK_TARGET_CLASS), target)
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

    /** Marks an intent that a deep link starts. */
    public static void prepare(Intent intent) {
        intent.putExtra("FROM_DEEPLINK", true);
    }

    /** The photo picker, picking for the state's next screen, with the given extras (may be null). */
    public static Intent libraryPickerIntent(Context context, Intent extras, LibraryPickerActivity.State state) {
        Intent intent = new Intent(context, LibraryPickerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent.putExtra(LibraryPickerActivity.EXTRA_STATE, state);
    }

    /** The live camera, after its permissions were granted. */
    public static void onCameraLaunched(Activity activity) {
        launchCamera(activity, new Intent());
    }

    /** Opens a web page in the app's web viewer. */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(activity, WebViewerExActivity.class).putExtra("RedirectUrl", url));
    }

    /**
     * Opens an action URL of this app (ymk://...) on its screen, any other URL (the launcher's brand
     * wall page) in the brand wall web shop, with its picture-in-picture camera panel.
     */
    public static void openActionUrl(Context context, String url, Intent extras, String title) {
        Uri uri = Uri.parse(url);
        Intent intent = ActionUrlHelper.isAppScheme(uri.getScheme())
                ? new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
                : new Intent(context, BrandWallActivity.class).putExtra("RedirectUrl", url);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a look's how-to page. */
    public static void launchTutorial(Activity activity, String url) {
        activity.startActivity(new Intent(activity, LookHowToWebViewActivity.class).putExtra("RedirectUrl", url));
    }

    /** Opens the web store on the page of the URL; source: where the user came from. */
    public static void openWebStore(Activity activity, String url, String source) {
        activity.startActivity(webStoreIntent(activity, url, source));
    }

    /** Opens the web store for a result. */
    public static void startWebStore(Activity activity, String url, int requestCode, String source) {
        activity.startActivityForResult(webStoreIntent(activity, url, source), requestCode);
    }

    private static Intent webStoreIntent(Activity activity, String url, String source) {
        return new Intent(activity, IAPWebViewActivity.class).putExtra("RedirectUrl", url).putExtra("SourceType", source);
    }

    /** Opens the sign-in (registration) screen. */
    public static void openSignIn(Activity activity) {
        activity.startActivity(new Intent(activity, BCRegisterActivity.class));
    }

    /** Opens the video consultation's brand wall to pick a brand to call. */
    public static void openBrandSelect(Activity activity, boolean oneBrandOnly) {
        activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class).putExtra("ONLY_DEFAULT_BRAND", oneBrandOnly));
    }

    /** True while the app runs in consultation mode, where a screen stays in the consultation flow. */
    public static boolean isConsultationFlow(Activity activity) {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode();
    }

    /**
     * Calls a beauty advisor of a store (customerId) as the signed-in user: gets a call id, then
     * opens the call screen with the extras of backIntent (the screen to come back to).
     */
    public static void startCall(Activity activity, String baUserId, String baName, String customerId, String avatarUrl,
                                 String online, String feePerMin, String previousPage, Intent backIntent) {
        YMKOneToOneCallingEvent.previousPage = previousPage;
        UserInfo user = AccountManager.getUserInfo();
        DoNetworkCall.requestCallId().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (user == null || TextUtils.isEmpty(response.getCallId())) {
                        VideoConsultationUtility.showErrorDialog(activity);
                        return;
                    }
                    MeetingInfo meetingInfo = new MeetingInfo.Builder()
                            .callId(response.getCallId())
                            .incoming(false)
                            .userId(user.id)
                            .sessionKey(AccountManager.getAccountToken())
                            .displayName(user.displayName)
                            .brandId(customerId)
                            .build();
                    VideoConsultationUtility.openOneOnOneCall(activity, new Intent(backIntent).putExtra("MEETING_INFO", meetingInfo));
                }, MainScheduler.ERROR_CONSUMER);
    }
}
