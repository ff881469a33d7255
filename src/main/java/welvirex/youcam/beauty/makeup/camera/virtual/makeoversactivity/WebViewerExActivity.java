package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.google.gson.Gson;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.WebViewFragment;

/**
 * The app's web viewer: shows the page of the "RedirectUrl" extra under a top bar with the
 * "Title" extra (none with "HideTopBar"), hands the page's script calls to the screen's JsBridge
 * and runs script commands in the page through eventBridge.
 */
public class WebViewerExActivity extends BaseFragmentActivity {

    private static final String TAG = "WebViewerExActivity";

    /** Counts the web viewers opened in this process; a page's data is kept per viewer. */
    public static int instanceId;

    protected WebView webView;
    protected String pageUrl = "";
    protected WebBridge eventBridge;
    private View progressView;
    private View errorView;
    private DialogInterface.OnCancelListener progressCancelListener;

    /** What a page's script calls: the consultation web fragment's bridge. */
    public interface JsBridge extends WebViewFragment.JsBridge {
    }

    /** Exposed as "control"; ignores every event a subclass does not handle. */
    public static class DefaultJsBridge extends WebViewFragment.DefaultJsBridge implements JsBridge {
        protected final Gson gson = new Gson();
        protected final android.app.Activity activity;
        protected final WebView webView;

        public DefaultJsBridge(android.app.Activity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceId++;
        setContentView(R.layout.activity_web_viewer_ex);
        webView = (WebView) findViewById(R.id.webViewerWebView);
        progressView = findViewById(R.id.webViewerProgress);
        errorView = findViewById(R.id.webViewerError);
        final String url = getIntent().getStringExtra("RedirectUrl");
        pageUrl = url != null ? url : "";
        final String title = getIntent().getStringExtra("Title");
        ((TextView) findViewById(R.id.webViewerTitle)).setText(title != null ? title : "");
        findViewById(R.id.webViewerTopBar).setVisibility(isTopBarHidden(Uri.parse(pageUrl)) ? View.GONE : View.VISIBLE);
        findViewById(R.id.webViewerBack).setOnClickListener(v -> onBackPressed());
        initWebView(webView);
        openUrl(pageUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView(WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewerExActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WebViewerExActivity.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    showNetworkFailMessage(error.getErrorCode());
                }
            }
        });
        final JsBridge bridge = createJsBridge(webView);
        if (bridge != null) {
            webView.addJavascriptInterface(bridge, bridge.getInterfaceName());
        }
        eventBridge = new WebBridge(webView);
    }

    protected JsBridge createJsBridge(WebView webView) {
        return new DefaultJsBridge(this, webView);
    }

    /** Loads the page; a page without a scheme is taken as http. No page (a screen that shows its own views) is no error. */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            hideProgress();
            return;
        }
        showErrorPage(false);
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(url.contains(":") ? url : "http://" + url);
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUri(Uri.parse(url));
    }

    /** Whether the screen handles the page's link itself instead of loading it. */
    protected boolean shouldOverrideUri(Uri uri) {
        return false;
    }

    /** Whether the page at uri shows without the top bar ("HideTopBar" extra). */
    protected boolean isTopBarHidden(Uri uri) {
        return getIntent().getBooleanExtra("HideTopBar", false);
    }

    /** The tag of this viewer's log lines. */
    protected String getWebTag() {
        return TAG;
    }

    protected void onPageFinished(WebView view, String url) {
        hideProgress();
        eventBridge.notifyWebReady();
    }

    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    protected void setProgressCancelListener(DialogInterface.OnCancelListener listener) {
        progressCancelListener = listener;
    }

    protected void showErrorPage(boolean show) {
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            hideProgress();
        }
    }

    /** The page could not be loaded (a WebViewClient error code): shows the error page. */
    public void showNetworkFailMessage(int error) {
        showErrorPage(true);
    }

    /** Builds a script command off the main thread and runs it in the page. */
    protected void runJsCommand(final Callable<WebBridge.Command> command) {
        new Thread(() -> {
            try {
                eventBridge.execute(command.call());
            } catch (Exception e) {
                Log.error(getWebTag(), "runJsCommand", e);
            }
        }).start();
    }

    /** A page whose time is over: it keeps the screen and its history is not shown again. */
    protected boolean isWebViewExpired() {
        return false;
    }

    protected Globals.ActivityType getActivityType() {
        return null;
    }

    protected String getActivityName() {
        return "webViewerExActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage((String) null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage(getActivityName());
        super.onPause();
    }

    /** Goes back in the page's history, else closes the screen. */
    protected boolean handleBackPressed() {
        if (progressView.getVisibility() == View.VISIBLE && progressCancelListener != null) {
            hideProgress();
            progressCancelListener.onCancel(null);
            return true;
        }
        if (webView != null && webView.canGoBack() && !isWebViewExpired()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void handleBackPress() {
        if (!handleBackPressed()) {
            super.handleBackPress();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
