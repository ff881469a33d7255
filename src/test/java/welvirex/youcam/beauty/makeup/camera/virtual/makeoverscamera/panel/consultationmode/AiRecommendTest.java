package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonParser;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.AppStartTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiAdvisorTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.AiRecommendCameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraJobTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;

/** A kiosk that recommends by AI: its camera asks the AI recommend camera, whose products the lip panel lists and puts on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A sandbox of its own: the category control keeps the consultation mode of the first camera it saw (a kiosk's here).
@Config(instrumentedPackages = "welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation")
public class AiRecommendTest extends WithAppServer {
    @Test
    public void aiRecommendCameraResultFillsTheKioskLipPanel() throws Exception {
        // The AI's recommendation for the uploaded face, as the server answers it.
        server.putSetting("product/aiRecommend", JsonParser.parseString("{\"sessionId\":\"s1\",\"products\":[{\"type\":\"lipstick\","
                + "\"skuType\":\"lipstick\",\"skuGuid\":\"lip\",\"itemGuid\":\"lip-red\",\"productIcon\":\"\",\"hexColorCodes\":[\"#D02040\"]}]}").getAsJsonObject());
        String brand = "{\"brandId\":\"brand-ai\",\"aiRecommendEnabled\":true}";
        server.putSetting("init", JsonParser.parseString("{\"launchSetting\":" + brand + "}").getAsJsonObject());
        QuickLaunchPreferenceHelper.setLaunchSetting(JsonParser.parseString(brand)); // the init reply at the app's start
        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() + 60_000L);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Activity launcher = AppStartTest.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        UnitsJobsTest.layOut(launcher);
        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        ShadowLooper.idleMainLooper();
        Activity kiosk = AiAdvisorTest.cameraScreen(AiAdvisorTest.started(launcher, CameraActivity.class));

        // The kiosk camera asks for the recommendation: the AI recommend camera shoots the face and sends it.
        Intent ask = AiAdvisorTest.started(kiosk, AiRecommendCameraActivity.class);
        Activity ai = AiAdvisorTest.cameraScreen(ask);
        View shot = ai.findViewById(R.id.aiRecommendShotButton);
        AiAdvisorTest.showFace(ai, () -> shot.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen's click guard lets one click a moment through
        shot.performClick();
        UnitsJobsTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick(); // the photo is fine
        UnitsJobsTest.await(ai::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ai).getResultCode());

        // The kiosk keeps the result and opens again on it: its lip panel lists the product and puts its colour on.
        shadowOf(kiosk).receiveResult(ask, Activity.RESULT_OK, shadowOf(ai).getResultIntent());
        FragmentActivity camera = (FragmentActivity) AiAdvisorTest.cameraScreen(AiAdvisorTest.started(kiosk, CameraActivity.class));
        UnitsJobsTest.layOut(camera); // its only category is the recommended products' lip colour
        LiveCameraJobTest.click(camera, R.id.categoryRecyclerView, camera.getString(LiveCategoryCtrl.LiveCategory.LIP_COLOR.getTextId()).toUpperCase());
        Fragment panel = camera.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue(String.valueOf(panel), panel instanceof LipStickPanel);
        RecyclerView products = panel.getView().findViewById(R.id.aiProductRecyclerView);
        assertEquals(1, products.getAdapter().getItemCount());
        UnitsJobsTest.await(() -> !LiveLookManager.getInstance().getColors(BeautyMode.LIP_STICK).isEmpty());
        assertEquals(0xFFD02040, LiveLookManager.getInstance().getColor(BeautyMode.LIP_STICK).getColor());
    }
}
