/*
 * Web viewer that treats the consultation expired-brand page as expired and marks the activity
 * state false when it resumes on that page. It loads URLs on the web view's thread, adding an http
 * scheme when none is given, and also passes each posted URL to deep-link handling.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.ActivityUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationUrls;

public class ExpiredWebViewActivity extends WebViewerExActivity {

    @Override
    protected boolean isWebViewExpired() {
        return isExpiredUrl() || super.isWebViewExpired();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiredUrl()) {
            ActivityUtils.setActivityState(this, false);
        }
    }

    @Override
    public void openUrl(final String url) {
        if (!TextUtils.isEmpty(url)) {
            String fixedUrl = url;
            if (Uri.parse(fixedUrl).getScheme() == null) {
                fixedUrl = "http://" + fixedUrl;
            }
            if (webView != null) {
                final String targetUrl = fixedUrl;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadUrl(targetUrl);
                        }
                        // This still runs if webView became null before the post ran.
                        com.cyberlink.beautycircle.controller.activity.DeepLinkActivity.handleDeepLink(targetUrl);
                    }
                });
            }
        }
    }

    private boolean isExpiredUrl() {
        String expiredUrl = ConsultationUrls.getExpiredBrandPageUrl();
        // An empty expired URL never matches; pageUrl must be non-null here.
        return (!TextUtils.isEmpty(expiredUrl) && pageUrl.equals(expiredUrl));
    }
}
