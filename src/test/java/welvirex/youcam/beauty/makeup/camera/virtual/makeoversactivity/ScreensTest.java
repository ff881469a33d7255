package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void webViewerLoadsTheRedirectPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleTopWebViewerExActivity.class)
                .putExtra("RedirectUrl", "file:///data/share/index.html?locale=en")
                .putExtra("Title", "Share");
        Activity activity = Robolectric.buildActivity(SingleTopWebViewerExActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webViewerWebView);
        assertEquals("file:///data/share/index.html?locale=en", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewerError).getVisibility());
    }

    @Test
    public void brandIdStartsConsultationUntilTheTrialEnds() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        ConsultationModeUnit.activateBrandAndRestart(settings, "brand-7", System.currentTimeMillis() + 60_000L);
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ConsultationModeUnit.isConsultationPending());
        assertEquals("brand-7", ConsultationModeUnit.getBrandId());

        QuickLaunchPreferenceHelper.setLaunchSetting(new BrandSettingJson("brand-7"));
        assertTrue(ConsultationModeUnit.launchConsultation(settings));
        assertFalse(ConsultationModeUnit.isConsultationPending());

        QuickLaunchPreferenceHelper.QuickLaunchFlags.setExpiryTime(System.currentTimeMillis() - 1L);
        assertFalse(ConsultationModeUnit.launchConsultation(settings));
    }

    private static final class BrandSettingJson {
        final String brandId;

        BrandSettingJson(String brandId) {
            this.brandId = brandId;
        }
    }
}
