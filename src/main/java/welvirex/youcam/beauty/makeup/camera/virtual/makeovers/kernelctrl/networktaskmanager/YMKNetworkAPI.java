/*
 * Builds the address of every server endpoint by joining a base domain, the fixed API path and an
 * endpoint name, and fills the parameters that requests carry. The base domain comes from the init
 * reply held in one volatile static field, or from the system property, or is empty until one of
 * them is set. setInitResponse stores that reply, reinitialize clears it and starts a new init,
 * and every URL getter reads it afresh on each call. The class also turns failures into display
 * messages and checks connectivity and desktop mode through the Globals context.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.UserIdProvider;

import java.io.IOException;
import java.net.URI;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.UpgradeNoticeDialogUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;

/**
 * The app's server API: the URL of every endpoint, on the domain that the init call returned, the
 * parameters every request carries, the reply status codes and the errors of the network jobs.
 * <p>
 * The system property {@value #SERVER_PROPERTY} (for example {@code http://127.0.0.1:8080}) points
 * the init call, and so every endpoint, at another server, such as the local stand-in.
 */
public final class YMKNetworkAPI {
    /**
     * getLocalServer reads this on every call, so setting it at runtime changes the URLs built
     * afterwards, but only while no init reply with a domain is stored.
     */
    public static final String SERVER_PROPERTY = "ymk.server";
    /**
     * Read through Boolean.getBoolean, so only the text "true", in any case, turns it on; the
     * value then goes out as the testserver parameter of the init request.
     */
    public static final String TEST_SERVER_PROPERTY = "ymk.testServer";
    private static final String API = "/service/V2/";

    /**
     * Volatile so that a reply stored by one thread is seen by others; each reader copies it into
     * a local once, so its null check and its use see the same object even if reinitialize clears
     * the field in between.
     */
    private static volatile InitResponse initResponse;

    private YMKNetworkAPI() {
    }

    /**
     * The statuses a server reply can report; nothing in this class maps replies to them.
     */
    public enum ResponseStatus {
        OK, ERROR, UNKNOWN_STATUS, NOTFOUND, EXPIRED, EXCEEDLIMITATION, NOTALLOWED, INVALIDFACE
    }

    /** Failed before reaching the server: the device has no connection. */
    public static class NoConnectionException extends IOException {
    }

    /** The server answered with a status other than OK. */
    public static class StatusErrorException extends RuntimeException {
    }

    public static class DownloadFailedException extends RuntimeException {
    }

    /**
     * The only error here that carries a message, so getErrorMessage shows that text instead of
     * the class name.
     */
    public static class TemplateNotFoundException extends RuntimeException {
        public TemplateNotFoundException(String message) {
            super(message);
        }
    }

    /** The template needs a newer app. */
    public static class TemplateVersionTooLowException extends RuntimeException {
    }

    /**
     * Has no message, so getErrorMessage shows its simple name, TemplateOutOfDateException, when
     * the network is up.
     */
    public static class TemplateOutOfDateException extends RuntimeException {
    }

    public static class TemplateNotSupportException extends RuntimeException {
    }

    /** A file to download, named by the caller, with the time or id it belongs to. */
    public static class DownloadRequest {
        private final long id;
        private final String name;
        private final URI uri;

        public DownloadRequest(long id, String name, URI uri) {
            this.id = id;
            this.name = name;
            this.uri = uri;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public URI getUri() {
            return uri;
        }
    }

    /** The setting that points the app at another server, or null. */
    public static String getLocalServer() {
        // An empty setting counts as unset and gives null, so getServerUrl falls through to the
        // empty base.
        String server = System.getProperty(SERVER_PROPERTY);
        return TextUtils.isEmpty(server) ? null : server;
    }

    public static boolean isTestServer() {
        return Boolean.getBoolean(TEST_SERVER_PROPERTY);
    }

    /**
     * Nothing is checked here; a reply with an empty domain is still stored, and getServerUrl then
     * falls back as if there were none.
     */
    public static void setInitResponse(InitResponse response) {
        initResponse = response;
    }

    public static boolean hasServerConfig() {
        InitResponse response = initResponse;
        return response != null && response.getServerConfig() != null;
    }

    /** The server turns the notice line on through its init config ("notice": true). */
    public static boolean isNoticeEnabled() {
        // Boolean.TRUE.equals is false for a missing key and for any value that is not a Boolean,
        // so only a real true turns the notice on.
        InitResponse response = initResponse;
        return response != null && response.getInitConfig() != null
                && Boolean.TRUE.equals(response.getInitConfig().get("notice"));
    }

    public static String getServerUrl() {
        InitResponse response = initResponse;
        // The order is init domain, then the property, then an empty string; with none set, URLs
        // come out relative, such as /service/V2/status.
        if (response != null && !TextUtils.isEmpty(response.getDomain())) {
            return response.getDomain();
        }
        String local = getLocalServer();
        return local != null ? local : "";
    }

    private static String getAlternateServerUrl() {
        // With no alternate domain in the reply, the alternate URL is the same as the main one,
        // including its fallbacks.
        InitResponse response = initResponse;
        return response != null && !TextUtils.isEmpty(response.getAlternateDomain())
                ? response.getAlternateDomain() : getServerUrl();
    }

    private static String url(String endpoint) {
        return getServerUrl() + API + endpoint;
    }

    public static boolean isNetworkAvailable() {
        // Both a missing ConnectivityManager and no active network count as offline.
        ConnectivityManager manager = (ConnectivityManager) Globals.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Running as a desktop window (a PC or desktop-mode device), where pages show their wide layout. */
    public static boolean isDesktopMode() {
        // FEATURE_PC exists from API level 27 (O_MR1), so older devices are reported as not
        // desktop without asking the package manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && Globals.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
    }

    public static String getErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Network state is checked when the message is built, not when the failure happened, so
        // any error shown while offline reads as no connection.
        if (throwable instanceof NoConnectionException || !isNetworkAvailable()) {
            return "No network connection";
        }
        // For example, a TemplateNotFoundException("abc") gives "abc", while an exception without
        // a message gives its simple class name.
        return TextUtils.isEmpty(throwable.getMessage()) ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    public static String getStorageRootPath() {
        return Globals.getInstance().getFilesDir().getPath();
    }

    public static long getMemberId() {
        // A signed-out user, with no id, is sent as member 0.
        Long userId = AccountManager.getUserId();
        return userId != null ? userId : 0L;
    }

    /** What every request tells the server: platform, OS version, app and user; callers add their language. */
    public static void addCommonParams(UrlParams params) {
        // These four values are sent by every request that goes through addCommonParams, including
        // the init and version requests below.
        params.put("platform", "Android");
        params.put("osversion", Build.VERSION.RELEASE);
        params.put("product", Globals.getInstance().getPackageName());
        params.put("userId", UserIdProvider.getUserId());
    }

    /** Common params plus the content version the reply must fit. */
    public static void appendVersionParams(UrlParams params, Value.VersionType type) {
        // The common params come first, so the version keys are added on top of them in one params
        // object.
        addCommonParams(params);
        params.put("versiontype", type.getType());
        params.put("appversion", Value.getAppVersion());
        params.put("buildnumber", Value.getBuildNumber(Globals.getInstance()));
    }

    /** Completes with the API domain once the init call has answered; a failed init is tried again on the next call. */
    public static ListenableFuture<String> fetchInit() {
        return NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture();
    }

    /** Forgets the init reply and asks again (a batch config changes what the server answers). */
    public static ListenableFuture<String> reinitialize() {
        // The init reply is cleared before the new call, so until the new one is stored, URLs fall
        // back to the property or the empty base instead of the old domain.
        NetworkManager2 manager = NetworkManager2.getInstance(); // made first, it listens to the init before this one
        initResponse = null;
        NetworkTaskManagerProvider.getDomainHandler().reset();
        ListenableFuture<String> init = fetchInit();
        // The manager is handed the same future that is returned, so the manager and the caller
        // wait on one init.
        manager.onReinitialize(init);
        return init;
    }

    /** The launcher's start: the upgrade notice. */
    public static void init(Activity activity) {
        UpgradeNoticeDialogUnit.checkForUpgrade(activity);
    }

    public static void appendInitParams(UrlParams params) {
        // The init request carries the common params and the test flag, but not the version keys
        // of appendVersionParams.
        addCommonParams(params);
        params.put("testserver", isTestServer());
    }

    /**
     * Each getter below rebuilds its string on every call, so a newly stored init reply changes
     * all URLs built after it.
     */
    public static String getTemplateUrl() {
        return url("template/getByIds");
    }

    public static String getTemplateVersionUrl() {
        return url("template/version");
    }

    public static String getSkuTreeUrl() {
        return url("sku/tree");
    }

    /**
     * True picks the alternate domain from the init reply; false, or a reply without one, gives
     * the main URL.
     */
    public static String getSkuByGuidsUrl(boolean alternate) {
        return (alternate ? getAlternateServerUrl() : getServerUrl()) + API + "sku/getByGuids";
    }

    public static String getSkuByGuidsMainBodyUrl(boolean alternate) {
        return (alternate ? getAlternateServerUrl() : getServerUrl()) + API + "sku/getByGuidsMainBody";
    }

    public static String getSkuByGuidsV2Url() {
        return url("sku/getByGuidsV2");
    }

    public static String getSkuByBarcodesUrl() {
        return url("sku/getByBarcodes");
    }

    public static String getSkuSeriesUrl() {
        return url("sku/series");
    }

    public static String getSkuSetListUrl() {
        return url("skuset/list");
    }

    public static String getSkuSetUploadUrl() {
        return url("skuset/upload");
    }

    public static String getSkuSetLastModifiedUrl() {
        return url("skuset/lastModified");
    }

    public static String getStatusUrl() {
        return url("status");
    }

    public static String getCategoryUrl() {
        return url("category/get");
    }

    public static String getCategoryListUrl() {
        return url("category/list");
    }

    public static String getCategoryItemsUrl() {
        return url("category/items");
    }

    public static String getMakeupItemTreeUrl() {
        return url("makeup/tree");
    }

    public static String getMakeupItemListUrl() {
        return url("makeup/list");
    }

    public static String getMakeupItemByGuidsUrl(boolean alternate) {
        return (alternate ? getAlternateServerUrl() : getServerUrl()) + API + "makeup/getByGuids";
    }

    public static String getMakeupCollectionUrl() {
        return url("makeup/collection");
    }

    public static String getExclusiveMakeupUrl() {
        return url("makeup/exclusive");
    }

    public static String getMkIdsUrl() {
        return url("makeup/ids");
    }

    public static String getIdsUrl() {
        return url("ids");
    }

    public static String getIdsDetailsUrl() {
        return url("ids/details");
    }

    public static String getItemDetailUrl() {
        return url("item/detail");
    }

    public static String getDownloadItemUrl() {
        return url("download/items");
    }

    public static String getProductInfoUrl() {
        return url("product/info");
    }

    public static String getProductListUrl() {
        return url("product/list");
    }

    public static String getProductsByGuidsUrl() {
        return url("product/getByGuids");
    }

    public static String getColorProductsUrl() {
        return url("product/perfectColor");
    }

    public static String getAiRecommendProductsUrl() {
        return url("product/aiRecommend");
    }

    public static String getBrandInfoUrl() {
        return url("brand/info");
    }

    public static String getBrandCatalogUrl() {
        return url("brand/catalog");
    }

    public static String getBrandSettingsUrl() {
        return url("brand/settings");
    }

    public static String getBrandPayloadUrl() {
        return url("brand/payload");
    }

    public static String getBrandEmailUrl() {
        return url("brand/email");
    }

    public static String getBrandActivationUrl() {
        return url("brand/activate");
    }

    public static String getSwitchBrandUrl() {
        return url("brand/switch");
    }

    public static String getSkinCareListUrl() {
        return url("skincare/list");
    }

    public static String getVendorListUrl() {
        return url("vendor/list");
    }

    public static String getCountryConfigUrl() {
        return url("setting/country");
    }

    public static String getSettingsWithCountryUrl() {
        return url("setting/withCountry");
    }

    public static String getPhoneSettingsUrl() {
        return url("setting/phone");
    }

    public static String getLanguageSettingsUrl() {
        return url("setting/language");
    }

    public static String getSystemInfoUrl() {
        return url("setting/system");
    }

    public static String getLauncherSettingsUrl() {
        return url("launcher/settings");
    }

    public static String getLauncherFeedUrl() {
        return url("launcher/feed");
    }

    public static String getLauncherMessagesUrl() {
        return url("launcher/messages");
    }

    public static String getBannerUrl() {
        return url("banner/list");
    }

    public static String getUserBannersUrl() {
        return url("banner/user");
    }

    public static String getAdUnitUrl() {
        return url("ad/units");
    }

    public static String getEventsUrl() {
        return url("event/list");
    }

    public static String getContestUrl() {
        return url("contest/list");
    }

    public static String getFilmsUrl() {
        return url("film/list");
    }

    public static String getAbTestUrl() {
        return url("abtest/list");
    }

    public static String getRankingsUrl() {
        return url("ranking/list");
    }

    public static String getNoticeUrl() {
        return url("notice/list");
    }

    public static String getModifiedSinceUrl() {
        return url("notice/modifiedSince");
    }

    public static String getReplacedECLinkUrl() {
        return url("ec/replacedLink");
    }

    public static String getStoreUrl() {
        return url("store/list");
    }

    public static String getStoreSettingUrl() {
        return url("store/setting");
    }

    public static String getSubscriptionIdsUrl() {
        return url("store/subscriptionIds");
    }

    public static String getPayloadUrl() {
        return url("payload/get");
    }

    public static String getPostPayloadUrl() {
        return url("payload/post");
    }

    public static String getServerTimestampUrl() {
        return url("timestamp");
    }

    public static String getWarmUpUrl() {
        return url("warmup");
    }

    public static String getSendMailUrl() {
        return url("mail/send");
    }

    public static String getSendEmailUrl() {
        return url("mail/sendEmail");
    }

    /**
     * Like most getters here, the upload addresses use only the main domain; only the two sku
     * getByGuids getters and the makeup getByGuids getter can switch to the alternate domain.
     */
    public static String getUploadFileUrl() {
        return url("upload/file");
    }

    public static String getUploadZipUrl() {
        return url("upload/zip");
    }

    public static String getUploadForAiUrl() {
        return url("upload/ai");
    }

    public static String getUploadForAiBaUrl() {
        return url("upload/aiBa");
    }
}
