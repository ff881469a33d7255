package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Model;

/**
 * A web viewer whose page is the app's web store. The page reports its state ("cdata") and the
 * actions the user takes; subscribing goes through the app's billing, which decides.
 */
public class IAPWebViewActivity extends WebViewerExActivity {

    protected String storeUrl = "";
    protected boolean storeUrlLoaded;
    protected String lastCdata = "";
    protected boolean hasStoreContent;
    protected ListenableFuture<?> cloudVersionTask;
    protected final WebViewHelper webViewHelper = new WebViewHelper();

    /** Lets the store page take touches, or not. */
    public final class WebViewHelper {
        public void setEnabled(boolean enabled) {
            if (webView != null) {
                webView.setEnabled(enabled);
            }
        }
    }

    @Override
    protected JsBridge createJsBridge(WebView webView) {
        return new DefaultJsBridge(this, webView) {
            @Override
            @JavascriptInterface
            public void action(final String eventName, final String eventData) {
                runOnUiThread(() -> {
                    if ("cdata".equals(eventName)) {
                        onCdataReceived(eventData);
                        lastCdata = eventData;
                    } else {
                        onWebAction(lastCdata, eventName, Model.parse(Model.class, eventData));
                    }
                });
            }
        };
    }

    /** The store page told its state. */
    public void onCdataReceived(String cdata) {
    }

    /** The user did something on the store page; "action_close" closes it. */
    public void onWebAction(String cdata, String action, Model result) {
        if ("action_close".equals(action)) {
            finish();
        }
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (storeUrlLoaded) {
            hasStoreContent = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (cloudVersionTask != null) {
            cloudVersionTask.cancel(false);
        }
        super.onDestroy();
    }
}
