/*
 * Normalizes a URL and then posts it to the web view's queue, which loads the page and passes the
 * same URL to DeepLinkActivity.handleDeepLink.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity {
    public LookHowToWebViewActivity() {
        super();
    }

    @Override
    public void openUrl(String strUrl) {
        if (TextUtils.isEmpty(strUrl)) {
            return;
        }

        if (Uri.parse(strUrl).getScheme() == null) {
            strUrl = "http://" + strUrl;
        }

        // Without a web view nothing is posted, so the deep link is not handled either.
        if (this.webView != null) {
            final String FinalUrl = strUrl;
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because webView may be null by the time the task runs. The
                    // deep link is still handled in that case.
                    if (LookHowToWebViewActivity.this.webView != null) {
                        LookHowToWebViewActivity.this.webView.loadUrl(FinalUrl);
                    }

                    com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.handleDeepLink(FinalUrl);
                }
            });
        }
    }
}
