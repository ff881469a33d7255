package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import com.cyberlink.beautycircle.model.Country;
import com.cyberlink.uma.UMAUniqueID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CustomerLogoFetcher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationCountryActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationSecretPageActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ConsultationSettingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExpiredWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.PromotionWebViewerActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SendMailProgressActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SharePageWebViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.SplashActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraJobTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.WebViewFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PlainPanelsTest;

/** The consultation settings: a brand id entered on the secret page starts the consultation mode; a country chosen in its settings restarts it. */
@RunWith(RobolectricTestRunner.class)
// Runs in AppStartTest's sandbox: the app's static database helper there already belongs to started apps.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsultationJobsTest extends WithAppServer {
    /** A kiosk's owner enters a brand id on the secret page: the brand is fetched, the app starts again in it and sets it up. */
    @Test
    public void brandFromTheSecretPageIsFetchedAndSetUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        launchWithBrand(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), "brand-3");
        JsonObject brand = brandWithPages("brand-9");
        JsonObject customer = new JsonObject();
        customer.addProperty("customerId", 7);
        customer.addProperty("imageUrl", server.putFile(new byte[]{1, 2}) + "/customer.png");
        brand.add("customerInfos", new JsonArray());
        brand.getAsJsonArray("customerInfos").add(customer);
        brand.addProperty("storeId", "store-9");
        brand.addProperty("language", "fr");
        kioskFromTheSecretPage(server, brand); // while the launcher loads the server's kiosk banner

        assertEquals("Brand brand-9", ConsultationModeUnit.getBrandTitle());
        Activity secret = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        assertEquals("store-9", ((TextView) secret.findViewById(R.id.consultationStoreID)).getText().toString());
        assertEquals(UMAUniqueID.getId(context), ((TextView) secret.findViewById(R.id.consultationDeviceID)).getText().toString());
        assertTrue(new File(ConsultationUrls.getSharePageFile().getParentFile(), "index.html").isFile());
        assertTrue(ConsultationUrls.getSharePageUrl().endsWith("?locale=fr&android=1")); // in the brand's language
        assertNotNull(ConsultationUrls.getExpiredBrandPageFile());
        assertTrue(new File(QuickLaunchPreferenceHelper.QuickLaunchFlags.getWatermarkPath()).isFile());
        assertTrue(new File(QuickLaunchPreferenceHelper.QuickLaunchFlags.getCoBrandingLogoPath()).isFile());
        assertTrue(new File(CustomerLogoFetcher.getCustomerLogoPath(CustomerLogoFetcher.Type.CONSULTATION, 7,
                QuickLaunchPreferenceHelper.QuickLaunchFlags.getCustomerLogoMap())).isFile());
    }

    /** The brand's promotion page: a name of the test's own, as the app keeps the server's answer per page name. */
    private final String promotionPage = "ymk://promotion/brand-7-" + System.nanoTime();
    private Activity sharePageScreen;

    /**
     * A shot of the kiosk's camera opens the brand's share page (downloaded at the brand's set-up, with its promotion page)
     * with the shot, which the brand shares as one image; gives the page's bridge once the page
     * shows the image (its setAllCollage command answered).
     */
    private WebViewFragment.JsBridge kioskShotsSharePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        launchWithBrand(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), "brand-3");
        JsonObject brand = brandWithPages("brand-7");
        JsonObject promotion = new JsonObject(); // the brand's promotion page, named by its brand URL
        promotion.addProperty("id", promotionPage);
        PlainPanelsTest.serveZip(server, promotion, "downloadUrl", "md5", "index.html", "<html>promotion</html>");
        server.putSetting("ids", JsonParser.parseString("{\"pages\":[" + promotion + "]}").getAsJsonObject());
        brand.addProperty("brandUrl", promotionPage);
        brand.addProperty("shareWebEnabled", true);
        brand.addProperty("shareImageEnabled", true);
        Activity launcher = kioskFromTheSecretPage(server, brand);
        UnitsJobsTest.layOut(launcher);
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        ShadowLooper.idleMainLooper();
        CameraActivity camera = LiveCameraJobTest.startRated(awaitStart(launcher, CameraActivity.class));
        LiveCameraJobTest.showFrame(camera);
        camera.findViewById(R.id.cameraShotButton).performClick();

        Intent sharePage = awaitStart(camera, SharePageWebViewActivity.class);
        assertEquals(ConsultationUrls.getSharePageUrl(), sharePage.getStringExtra("RedirectUrl"));
        Activity page = sharePageScreen = start(sharePage);
        assertEquals(SharePageWebViewActivity.class, page.getClass());
        WebView web = page.findViewById(R.id.webViewerWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page has loaded
        WebViewFragment.JsBridge control = (WebViewFragment.JsBridge) shadowOf(web).getJavascriptInterface("control");
        control.action("setAllCollage", "{\"targetid\":\"photos\"}");
        UnitsJobsTest.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("setAllCollage"));
        return control;
    }

    /** The share page of a kiosk shot mails the image the app made of the shot; the server keeps the mail. */
    @Test
    public void kioskShotsSharePageMailsTheShot() throws Exception {
        WebViewFragment.JsBridge sharePage = kioskShotsSharePage();
        sharePage.action("sendMail", "{\"photonumber\":0,\"email\":\"guest@example.com\",\"receiveflag\":true}");
        UnitsJobsTest.await(() -> server.getMails().size() == 1);
        assertEquals("guest@example.com", server.getMails().get(0).get("email"));
        assertTrue(server.getMails().get(0).get("photoURL").startsWith(server.url() + "/files/")); // the image the app made of the shot, uploaded
        assertFalse(ConsultationShareImageUnit.hasUnsentEmails());
    }

    /** The share page's way back to the AI page opens the brand's promotion page that the kiosk's set-up downloaded. */
    @Test
    public void sharePageReturnsToTheDownloadedPromotionPage() throws Exception {
        kioskShotsSharePage().action("returnAIPage", "{}");
        Activity promotion = start(awaitStart(sharePageScreen, PromotionWebViewerActivity.class));
        assertEquals(Uri.fromFile(PromotionPageHelper.getPromotionPageFile(promotionPage)).toString(),
                shadowOf((WebView) promotion.findViewById(R.id.webViewerWebView)).getLastLoadedUrl());
    }

    /** A mail of the share page that could not be sent is kept; the kiosk's next start sends it (SendMailProgressActivity). */
    @Test
    public void unsentMailIsSentAtTheKiosksNextStart() throws Exception {
        WebViewFragment.JsBridge sharePage = kioskShotsSharePage();
        int port = URI.create(server.url()).getPort();
        server.stop(); // the server can't be reached
        sharePage.action("sendMail", "{\"photonumber\":0,\"email\":\"guest@example.com\",\"receiveflag\":true}");
        UnitsJobsTest.await(ConsultationShareImageUnit::hasUnsentEmails);

        server = AppServer.start(port);
        Context context = RuntimeEnvironment.getApplication();
        Activity sending = start(awaitStart(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())),
                SendMailProgressActivity.class));
        UnitsJobsTest.await(() -> server.getMails().size() == 1);
        assertEquals("guest@example.com", server.getMails().get(0).get("email"));
        UnitsJobsTest.await(() -> sending.findViewById(R.id.sending_mail_text).getVisibility() == View.INVISIBLE);
        assertFalse(ConsultationShareImageUnit.hasUnsentEmails());
    }

    @Test
    public void countryChosenInConsultationSettingsIsSavedAndTheModeRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity launcher = launchWithBrand(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), "brand-3");
        launcher.findViewById(R.id.launcherSettingButton).performClick();
        Activity settings = start(shadowOf(launcher).getNextStartedActivity());
        assertEquals(ConsultationSettingActivity.class, settings.getClass());

        settings.findViewById(R.id.btn_change_country).performClick();
        Activity picker = start(shadowOf(settings).getNextStartedActivity());
        assertEquals(ConsultationCountryActivity.class, picker.getClass());
        ListView list = (ListView) ((ViewGroup) picker.findViewById(R.id.country_picker_scroll_content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount() && position < 0; i++) {
            position = "FR".equalsIgnoreCase(((Country) list.getItemAtPosition(i)).getCode()) ? i : -1;
        }
        list.performItemClick(null, position, position);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        awaitStart(picker, SplashActivity.class);

        assertEquals("FR", CountryPrefs.getCountryCode().toUpperCase(Locale.US));
        assertTrue(ConsultationModeUnit.isConsultationPending());
    }

    /** A kiosk before its trial's end runs; past it, its screen shows the end's notice, which only closes the app. */
    @Test
    public void kioskPastItsEndDateGetsTheExpiryNotice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchWithBrand(launch, "brand-3");
        assertNull(expiryNotice());

        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() - 60_000L);
        start(launch);
        Dialog notice = expiryNotice();
        assertNotNull("the expired kiosk tells so", notice);
        assertFalse(shadowOf(notice).isCancelable());

        // A kiosk that a deep link set up (its brand's setting says so) shows the brand's expired page.
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L);
        JsonObject deepLinked = brandWithPages("brand-5");
        deepLinked.addProperty("fromDeepLink", true);
        kioskFromTheSecretPage(server, deepLinked);
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() - 60_000L);
        Activity expired = start(launch);
        assertEquals(ExpiredWebViewActivity.class, expired.getClass());
        assertTrue(expired.getIntent().getStringExtra("RedirectUrl").startsWith("file://" + ConsultationUrls.getExpiredBrandPageFile()));
    }

    /** The shown dialog that tells of the trial's end (another dialog may be shown after it), or null. */
    private static Dialog expiryNotice() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (message != null && message.getText().toString().startsWith("The trial period ended")) {
                return dialog;
            }
        }
        return null;
    }

    /** The intent that starts the screen, once the activity (in the background work it started) sent it. */
    private static Intent awaitStart(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        UnitsJobsTest.await(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * The owner enters the brand's id on the secret page (the server keeps the brand and a kiosk
     * banner): the app fetches it, starts again and sets the brand up while the launcher loads its
     * banners; gives the launcher once the brand is set up.
     */
    public static Activity kioskFromTheSecretPage(AppServer server, JsonObject brand) throws Exception {
        String brandId = brand.get("brandId").getAsString();
        server.put("brands", brandId, brand);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("banners", JsonParser.parseString("{\"adUnitID\":\"PF_YMK_CONSULTATION_BANNER\",\"banners\":[{\"adUnitItemID\":\""
                + brandId + "-banner\",\"type\":\"CONSULTATION_BANNER\",\"lastModified\":1,\"endDate\":" + (System.currentTimeMillis() + 86_400_000L)
                + ",\"adImageURL\":\"" + server.putFile(png.toByteArray()) + "/banner_16to9.png\",\"actionURL\":\""
                + ActionUrlHelper.toActionUrl(server.url() + "/files/0/page.html") + "\"}]}").getAsJsonObject());
        // Nothing in the app opens the secret page: the device's owner starts it (README).
        Activity secret = Robolectric.buildActivity(ConsultationSecretPageActivity.class).setup().get();
        secret.findViewById(R.id.changeBrandIdButton).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText(brandId);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = awaitStart(secret, SplashActivity.class);
        assertEquals(brandId, ConsultationModeUnit.getBrandId());
        assertTrue(ConsultationModeUnit.isConsultationPending());
        Activity launcher = start(restart);
        assertEquals(LauncherActivity.class, launcher.getClass());
        UnitsJobsTest.await(() -> !ConsultationModeUnit.isConsultationPending());
        return launcher;
    }

    /** A brand with its share and expired pages (zips of an index.html), watermark and co-branding logo on the server. */
    private JsonObject brandWithPages(String brandId) throws Exception {
        JsonObject brand = brand(brandId);
        PlainPanelsTest.serveZip(server, brand, "sharePageLink", "sharePageMd5", "index.html", "<html>share</html>");
        PlainPanelsTest.serveZip(server, brand, "expiredBrandPageLink", "expiredBrandPageMd5", "index.html", "<html>expired</html>");
        brand.addProperty("watermarkUrl", server.putFile(new byte[]{1}) + "/watermark.png");
        brand.addProperty("coBrandingLogoUrl", server.putFile(new byte[]{2}) + "/logo.png");
        return brand;
    }

    /** A brand's consultation setting as the server keeps it. */
    private static JsonObject brand(String brandId) {
        JsonObject brand = new JsonObject();
        brand.addProperty("brandId", brandId);
        brand.addProperty("brandTitle", "Brand " + brandId);
        return brand;
    }

    /** Follows the intent to the launcher with the brand's launch setting in force, as the server's init reply sets it. */
    private Activity launchWithBrand(Intent intent, String brandId) {
        JsonObject launchSetting = brand(brandId);
        server.put("brands", brandId, launchSetting);
        JsonObject init = new JsonObject();
        init.add("launchSetting", launchSetting);
        server.putSetting("init", init);
        // The app asked for its init reply at its start, before this test's server ran.
        QuickLaunchPreferenceHelper.setLaunchSetting(launchSetting);
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L);
        Activity activity = start(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(LauncherActivity.class, activity.getClass());
        return activity;
    }
}
