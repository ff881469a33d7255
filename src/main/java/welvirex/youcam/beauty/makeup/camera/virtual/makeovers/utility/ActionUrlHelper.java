package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import widget.dialogs.AlertDialog;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ActionSelectActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExtraDownloadActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LibraryPickerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ShopCartWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;

/**
 * The app's action URLs (ymk://...): an action URL opens a screen of this app; any other web
 * address is wrapped into the redirect action, which opens it in the app's web view.
 */
public final class ActionUrlHelper {

    public static final String SCHEME = "ymk";
    private static final String ACTION_REDIRECT = "action_redirect";
    private static final String ACTION_MAKEUPCAM = "action_makeupcam";
    /** The live camera in shop camera mode (a call history's try-it); its "look" path names a look. */
    private static final String SHOP_MAKEUPCAM = "shopmakeupcam";
    private static final String EXTRA = "extra";
    /** Followed by an encoded web address. */
    public static final String ACTION_URL_PREFIX = SCHEME + "://" + ACTION_REDIRECT + "/?RedirectUrl=";

    private ActionUrlHelper() {
    }

    public static boolean isAppScheme(String scheme) {
        return SCHEME.equalsIgnoreCase(scheme);
    }

    public static boolean isActionUrl(String url) {
        return url != null && isAppScheme(Uri.parse(url).getScheme());
    }

    /** An action URL stays as it is; any other address is wrapped into the redirect action. */
    public static String toActionUrl(String url) {
        return isActionUrl(url) ? url : ACTION_URL_PREFIX + Uri.encode(url);
    }

    public static Uri toActionUri(Uri uri) {
        return Uri.parse(toActionUrl(uri.toString()));
    }

    /** What an action URL needs of the device: the camera, live video, nothing, or a URL that doesn't parse. */
    public enum FeatureType {
        NONE, CAMERA, VIDEO, PARSE_FAILED
    }

    /**
     * The feature that the screen of an action URL (ymk://host/action...) needs: VIDEO when its
     * host or action names video, CAMERA when it names a camera (e.g. action_makeupcam,
     * trymakeupcamlooks), else NONE; PARSE_FAILED for a URL that isn't one.
     */
    public static FeatureType getFeatureType(String url) {
        final String target;
        try {
            final java.net.URI uri = new java.net.URI(url);
            final String path = uri.getPath() == null ? "" : uri.getPath();
            target = ((uri.getHost() == null ? "" : uri.getHost()) + path).toLowerCase(java.util.Locale.US);
        } catch (java.net.URISyntaxException | NullPointerException e) {
            return FeatureType.PARSE_FAILED;
        }
        if (target.contains("video")) {
            return FeatureType.VIDEO;
        }
        return target.contains("cam") ? FeatureType.CAMERA : FeatureType.NONE;
    }

    /** Adds "key=value" parameters to the url's query. */
    public static String appendQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Opens the screen of this app that the action URL names, with the extras of the given intent
     * and the URL's query parameters. The target is the host, or for the action host
     * (ymk://action/target/...) the first path segment; the path segment after it is the SKU type:
     * the live camera (makeupcam, action_makeupcam, trymakeupcamlooks; shopmakeupcam in shop camera
     * mode, its "look" path a look), the photo picker for the
     * edit screen (trylooks, pickphoto), the photo-or-camera chooser (trysku, a collection), the
     * download page of a category (extra/CATEGORY?categoryId=), the web viewer (redirect), the shop
     * cart and the web store (iap_page); any other URL goes to the screen that declares it (the
     * launcher). Throws IllegalVersionException when the URL asks for a newer app, and
     * ActivityNotFoundException when no screen of this app takes the URL.
     */
    public static void startActivityByActionUrl(String actionUrl, Activity activity, Intent intent) {
        Uri uri = Uri.parse(actionUrl);
        String version = uri.getQueryParameter("version");
        if (version != null && VersionUtils.isUpdateAvailable(getVersionName(activity), version)) {
            throw new IllegalVersionException(actionUrl);
        }
        String target = isAction(activity, uri) ? uri.getPathSegments().get(0) : String.valueOf(uri.getHost());
        Intent extras = new Intent();
        if (intent != null) {
            extras.putExtras(intent);
        }
        ActivityLauncher.prepare(extras);
        ActivityLauncher.putExtra(extras, "SkuType", skuType(activity, uri));
        for (String name : uri.getQueryParameterNames()) {
            ActivityLauncher.putExtra(extras, name, uri.getQueryParameter(name));
        }
        if (target.equalsIgnoreCase(activity.getString(R.string.a_trymakeupcamlooks)) || target.equalsIgnoreCase(activity.getString(R.string.a_trylooks))
                || target.equalsIgnoreCase(SHOP_MAKEUPCAM) && "look".equalsIgnoreCase(skuType(activity, uri))) {
            extras.putExtra("Type", "Look");
        }
        if (target.equalsIgnoreCase(SHOP_MAKEUPCAM)) {
            extras.putExtra("ShopCameraMode", true);
        }
        if (target.equalsIgnoreCase(activity.getString(R.string.host_makeupcam)) || target.equalsIgnoreCase(ACTION_MAKEUPCAM)
                || target.equalsIgnoreCase(activity.getString(R.string.a_trymakeupcamlooks)) || target.equalsIgnoreCase(SHOP_MAKEUPCAM)) {
            openLive(activity, uri, extras);
        } else if (target.equalsIgnoreCase(activity.getString(R.string.a_trylooks)) || target.equalsIgnoreCase(activity.getString(R.string.a_pickphoto))) {
            openEdit(activity, uri, extras);
        } else if (target.equalsIgnoreCase(activity.getString(R.string.a_trysku)) || target.equalsIgnoreCase(activity.getString(R.string.tryMakeupCollection))) {
            activity.startActivity(new Intent(activity, ActionSelectActivity.class).putExtra("RedirectUrl", actionUrl).putExtra("OldIntent", extras));
        } else if (target.equalsIgnoreCase(EXTRA)) {
            final long categoryId;
            try {
                categoryId = Long.parseLong(uri.getQueryParameter("categoryId"));
            } catch (NumberFormatException e) {
                throw new ActivityNotFoundException("No category in: " + actionUrl);
            }
            activity.startActivity(extras.setClass(activity, ExtraDownloadActivity.class)
                    .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId)
                    .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", extras.getStringExtra("SkuType")));
        } else if (target.equalsIgnoreCase(activity.getString(R.string.host_redirect)) || target.equalsIgnoreCase(ACTION_REDIRECT)) {
            activity.startActivity(extras.setClass(activity, WebViewerExActivity.class));
        } else if (target.equalsIgnoreCase(activity.getString(R.string.host_shop_cart))) {
            activity.startActivity(extras.setClass(activity, ShopCartWebViewActivity.class));
        } else if (target.equalsIgnoreCase(activity.getString(R.string.host_iap_page))) {
            String source = extras.hasExtra("SourceType") ? extras.getStringExtra("SourceType") : "deeplink";
            ActivityLauncher.openWebStore(activity, IAPWebStoreHelper.getStoreUrl(source), source);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()).putExtras(extras));
        }
    }

    /**
     * Opens the photo picker for the edit screen on a try-it link: its SKU (the SkuType, SkuGuid,
     * SkuItemGuid and SkuSubitemGuid parameters) goes on as URL_CONTENT, with the old intent's extras.
     */
    public static void openEdit(Activity activity, Uri uri, Intent oldIntent) {
        activity.startActivity(ActivityLauncher.libraryPickerIntent(activity, oldIntent, new LibraryPickerActivity.State("editView"))
                .putExtra("URL_CONTENT", toTryItUrl(uri)));
    }

    /**
     * Opens the live camera on a try-it link, as openEdit does the edit screen; a link naming a
     * built-in pattern and palette (PatternGuid, PaletteGuid) but no SKU hands them on as the item to use.
     */
    public static void openLive(Activity activity, Uri uri, Intent oldIntent) {
        final Intent extras = oldIntent != null ? new Intent(oldIntent) : new Intent();
        if (uri.getQueryParameter("SkuGuid") == null && (uri.getQueryParameter("PatternGuid") != null || uri.getQueryParameter("PaletteGuid") != null)) {
            final BeautyMode mode = SkuTemplateUtils.toBeautyMode(skuType(activity, uri));
            DownloadUseUtils.setUseTemplate(extras, new DownloadUseUtils.UseTemplate(uri.getQueryParameter("PatternGuid"),
                    uri.getQueryParameter("PaletteGuid"), mode.getMakeupMode(), mode));
        }
        ActivityLauncher.launchCamera(activity, extras.putExtra("URL_CONTENT", toTryItUrl(uri)));
    }

    /** A collection's try-it link opens the edit screen ("Edit") or the live camera ("Live"). */
    public static void openCollection(Activity activity, Uri uri, String mode, Intent oldIntent) {
        if ("Live".equals(mode)) {
            openLive(activity, uri, oldIntent);
        } else {
            openEdit(activity, uri, oldIntent);
        }
    }

    private static boolean isAction(Context context, Uri uri) {
        return context.getString(R.string.action).equals(uri.getHost()) && !uri.getPathSegments().isEmpty();
    }

    /** A link's SkuType parameter, else the path segment after its target (ymk://makeupcam/lipstick, ymk://action/pickphoto/lipstick). */
    private static String skuType(Context context, Uri uri) {
        final int at = isAction(context, uri) ? 1 : 0;
        final String type = uri.getQueryParameter("SkuType");
        return type != null || uri.getPathSegments().size() <= at ? type : uri.getPathSegments().get(at);
    }

    private static SkuTemplateUtils.SkuTryItUrl toTryItUrl(Uri uri) {
        final String type = skuType(Globals.getInstance(), uri);
        final String item = uri.getQueryParameter("SkuItemGuid");
        final String subItem = uri.getQueryParameter("SkuSubitemGuid");
        return new SkuTemplateUtils.SkuTryItUrl(type, uri.getQueryParameter("SkuGuid"),
                SkuTemplateUtils.buildShoppingUrl(type, item, subItem), SkuTemplateUtils.buildPreviewUrl(type, item, subItem));
    }

    public static void showMessageDialog(Activity activity, int messageRes, DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .create()
                .show();
    }

    private static String getVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("ActionUrlHelper", "[getVersionName]", e);
            return null;
        }
    }

    /** The action URL needs a newer version of the app. */
    public static final class IllegalVersionException extends RuntimeException {
        IllegalVersionException(String actionUrl) {
            super("Needs a newer app: " + actionUrl);
        }
    }
}
