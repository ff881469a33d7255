/*
 * One Robolectric test that starts SingleTopWebViewerExActivity with RedirectUrl and Title extras.
 * It checks that the web view loads the given URL unchanged and that the error view stays hidden.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void webViewerLoadsTheRedirectPage() {
        // The extras' keys are the ones the activity reads for its address and title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleTopWebViewerExActivity.class)
                .putExtra("RedirectUrl", "file:///data/share/index.html?locale=en")
                .putExtra("Title", "Share");
        Activity activity = Robolectric.buildActivity(SingleTopWebViewerExActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webViewerWebView);
        // The shadow's last loaded URL must equal the extra exactly, query string included.
        assertEquals("file:///data/share/index.html?locale=en", shadowOf(webView).getLastLoadedUrl());
        // GONE rather than INVISIBLE: the error view takes no space once the page loads.
        assertEquals(View.GONE, activity.findViewById(R.id.webViewerError).getVisibility());
    }
}
