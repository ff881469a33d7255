/*
 * Opens the brand wall from the launcher and checks that its web page loads the catalog address on
 * the test server. It then calls the page's WebViewClient directly with app links. A camera panel
 * link shows the picture-in-picture panel, starts its camera and pauses the page; the close button
 * reverses all three. Any other app link starts DeepLinkActivity and leaves the panel hidden. The
 * panel, camera and page are shared through the test, so each check relies on the steps before it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pf.cameraview.BaseCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The launcher's brand wall tile opens the brand wall web shop on the brand page, and the page's
 * camera panel link opens its picture-in-picture camera panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandWallTest extends WithAppServer {

    @Test
    public void brandWallTileOpensTheBrandPageAndItsCameraLinkOpensTheCameraPanel() {
        Activity wall = LauncherJobsTest.click(LauncherJobsTest.launcher(), R.id.launcherBrandWallBtn, BrandWallActivity.class);
        // The web shop's page is the first view of its content.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // server.url() is the base of WithAppServer's server, so the expected address is that base
        // followed by "/service/V2/brand/catalog".
        assertEquals(server.url() + "/service/V2/brand/catalog", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        View panel = wall.findViewById(R.id.pip_camera_panel);
        BaseCamera camera = wall.findViewById(R.id.pip_camera_preview);
        // Calling shouldOverrideUrlLoading acts as the page following a link; true means the
        // client handles the link itself instead of the WebView loading it.
        assertTrue(client.shouldOverrideUrlLoading(page, "ymk://camerapanel"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(camera.isStarted());
        // The shadow records the page's onPause, which shows the page is paused while the camera
        // runs.
        assertTrue(shadowOf(page).wasOnPauseCalled());

        wall.findViewById(R.id.pip_camera_close).performClick();
        // Idling the main looper runs any work the close posted before the checks below read the
        // panel, camera and page.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(camera.isStarted());
        assertTrue(shadowOf(page).wasOnResumeCalled());

        // Other app links still go to the deep link screen.
        assertTrue(client.shouldOverrideUrlLoading(page, "ymk://makeupcam"));
        // getNextStartedActivity returns the intent this screen started for the link.
        assertEquals(DeepLinkActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
        // The deep link leaves the panel as the close left it.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
