/*
 * A Fragment that hosts a WebView configured from its arguments. onCreate reads the URL, utm
 * source, browser-mode flag and a JSON Setting. onActivityCreated then sets up the WebView and
 * loads the URL, sets up the pull-to-refresh layout, and wraps the WebView in a WebBridge, in that
 * order. loadUrlOrEvent adds query parameters and a default scheme. It either loads the URL, sends
 * it to an already loaded page as a JS event, or stores it while no WebView exists. Subclasses can
 * swap the JS bridge and the WebViewClient through protected hooks. onDestroyView destroys the
 * WebView.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.cyberlink.uma.UMAUniqueID;
import com.perfectcorp.tracking.SourceTracker;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlParams;

import java.io.File;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class WebViewFragment extends Fragment {

    /**
     * Used as is when no JSON is passed: JavaScript and wide viewport are on, zoom and
     * pull-to-refresh are off, and the cache mode is LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        boolean builtInZoom;
        boolean pullToRefresh;
        boolean javaScriptEnabled = true;
        boolean useWideViewPort = true;
        int cacheMode = WebSettings.LOAD_DEFAULT;
    }

    public interface JsBridge {
        String getInterfaceName();
        @JavascriptInterface
        void action(String eventName, String eventData);
    }

    /**
     * Registers as "control" and ignores every action, so page calls succeed but do nothing.
     */
    public static class DefaultJsBridge implements JsBridge {
        @Override
        public String getInterfaceName() {
            return "control";
        }
        @Override
        @JavascriptInterface
        public void action(String eventType, String eventData) { }
    }

    /**
     * Set from the arguments in onCreate, or stored by loadUrlOrEvent while there is no WebView;
     * setupWebView loads it.
     */
    protected String url = "";
    protected WebBridge jsEventHandler;
    protected boolean resumed;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    /**
     * Set after the first load request is issued, not when the page finishes. From then on,
     * loadUrlOrEvent with enableJsEvent sends a JS event instead of navigating.
     */
    private boolean pageLoaded = false;
    private WebSettings webSettings;
    protected WebView webView;
    /**
     * Static, so all instances share the cache directory resolved by getCacheDirectory.
     */
    private static File cacheDirectory;
    private Setting setting;
    private String urlSource;
    private boolean browserMode;
    private final static String LOG_TAG = "WebViewFragment";
    private final static String PARAM_WEB_URL = "WebViewFragment_PARAM_WEB_URL";
    private final static String WEB_SETTING_PARAM = "WebViewFragment_WEB_SETTING";
    private final static String WEB_URL_SOURCE = "WebViewFragment_WEB_URL_SOURCE";
    private final static String WEB_BROWSER_MODE = "WebViewFragment_WEB_BROWSER_MODE";

    /**
     * Setting any WebViewClient makes links open inside this WebView instead of an external
     * browser.
     */
    private final WebViewClient webViewClient = new WebViewClient();

    /**
     * Only stops the spinner. It does not reload the page.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the arguments are read, so setting is never null even without arguments
        // or JSON.
        setting = new Setting();
        if (getArguments() != null) {
            url = getArguments().getString(PARAM_WEB_URL);
            final String settingJson = getArguments().getString(WEB_SETTING_PARAM);
            urlSource = getArguments().getString(WEB_URL_SOURCE);
            browserMode = getArguments().getBoolean(WEB_BROWSER_MODE);
            if (!TextUtils.isEmpty(settingJson)) {
                setting = Model.parse(Setting.class, settingJson);
            }
        }
    }

    @Override
    public void onResume() {
        // The WebView may not exist yet, because it is created only in onActivityCreated.
        if (this.webView != null) {
            this.webView.onResume();
        }
        this.resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupWebView must run before WebBridge is created, so the bridge wraps the WebView just
        // found.
        setupWebView();
        setupRefreshLayout();
        jsEventHandler = new WebBridge(webView);
    }

    private void setupWebView() {
        // A second call destroys the earlier WebView before looking up the view again.
        if (webView != null) {
            webView.destroy();
        }

        if (getView() == null) {
            return;
        }

        this.webView = (WebView) getView().findViewById(R.id.web_view);
        if (webView != null) {
            webSettings = webView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging of web contents is enabled only for debug builds on KitKat and
                // later.
                if (AppContext.isDebugMode())
                    webView.setWebContentsDebuggingEnabled(true);
            }

            setWebClient(webView);

            // The JS bridge is registered only when JavaScript is enabled, since page scripts
            // could not call it otherwise.
            if (setting.javaScriptEnabled) {
                webSettings.setJavaScriptEnabled(true);
                addJsBridge(webView);
            }
            if (setting.useWideViewPort) {
                webSettings.setUseWideViewPort(true);
            }
            webSettings.setLoadWithOverviewMode(true);
            if (setting.builtInZoom) {
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);

            // Appends the package name, version name and UMA id in parentheses to the default user
            // agent string.
            final String userAgent = webSettings.getUserAgentString() +
                    " (" + AppContext.getContext().getPackageName() + " " + BcLib.getVersionName() + " " + UMAUniqueID.getId(AppContext.getContext()) + ")";

            webSettings.setUserAgentString(userAgent);

            webSettings.setDefaultTextEncodingName("utf-8");

            // Enable cache system of the WebView. The cache file location:
            // data/data/{app package name}/cache.

            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);

            webSettings.setDatabaseEnabled(true);
            final File dir = AppContext.getContext().getDir("database", Context.MODE_PRIVATE);
            String databasePath = dir.getPath();
            webSettings.setDatabasePath(databasePath);
            // This can be null if the directory cannot be created. The app cache path is then left
            // unset.
            cacheDirectory = getCacheDirectory(AppContext.getContext());
            if (cacheDirectory != null) {
                webSettings.setAppCachePath(cacheDirectory.getPath());
            }

            setCacheMode(setting.cacheMode);

            // createInstance must come before CookieSyncManager.getInstance(), which throws if no
            // instance exists.
            CookieSyncManager.createInstance(getActivity());
            try {
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().acceptCookie();
            } catch (Exception e) {
                Log.warn(LOG_TAG, e.toString());
            }

            CookieSyncManager.getInstance().startSync();

            // This loads the URL read from the arguments. An empty URL only shows a toast.
            loadUrl(url);
        }
    }

    public void loadUrl(String u) {
        loadUrlOrEvent(u, false);
    }

    public void loadUrlOrEvent(String u, boolean enableJsEvent) {
        if (!TextUtils.isEmpty(u)) {
            String target = appendUtmSource(u);

            Uri targetUri = Uri.parse(target);
            if (targetUri.getScheme() == null)
                target = "http://" + target;

            if (browserMode) {
                UrlParams params = new UrlParams(target);
                params.put("initial_source", SourceTracker.getInitialSource());
                params.put("initial_id", SourceTracker.getInitialId());
                target = params.build();
            }

            if (webView != null) {
                Log.debug("WebView Load Url:" + target);
                webView.stopLoading();
                // The first call always navigates, because pageLoaded is still false. A later call
                // with enableJsEvent hands the URL to the page, and it is dropped if there is no
                // bridge.
                if (pageLoaded && enableJsEvent) {
                    // Once a page is loaded, the URL is passed to the page as a JS event.
                    if (jsEventHandler != null) {
                        YouCamEvent.loadUrl(jsEventHandler, target);
                    }
                } else {
                    webView.loadUrl(target);
                }
                pageLoaded = true;
            } else {
                // Nothing is loaded now; the URL waits for setupWebView.
                this.url = target;
            }
        } else {
            // A null or empty URL is not loaded.
            ToastUtils.show("[DiscoverFragment] Url is empty");
        }
    }

    private String appendUtmSource(String u) {
        // urlSource is whatever the arguments supplied, possibly null.
        UrlParams params = new UrlParams(u);
        params.put("utm_source", urlSource);
        return params.build();
    }

    /**
     * Creates the directory lazily under the app cache dir. It returns null when context is null
     * or the directory cannot be created. The static is reset to null in that case, so the next
     * call tries again.
     */
    public static File getCacheDirectory(Context context) {
        if (context == null) return null;
        if (cacheDirectory == null) {
            cacheDirectory = new File(context.getCacheDir(), "org.chromium.android_webview");
        }
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            cacheDirectory = null;
        }
        return cacheDirectory;
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    /**
     * The WebView is stopped and destroyed before the reference is cleared, so onResume and
     * loadUrlOrEvent see null afterwards.
     */
    private void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * LOAD_CACHE_ELSE_NETWORK is kept only while offline; with a network connection it becomes
     * LOAD_DEFAULT. It has no effect before webSettings is assigned.
     */
    private void setCacheMode(int mode) {
        if (webSettings != null) {
            if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                if (DeviceUtils2.isNetworkConnected()) {
                    mode = WebSettings.LOAD_DEFAULT;
                }
            }
            Log.debug("WebView updateCacheMode:" + mode);
            webSettings.setCacheMode(mode);
        }
    }

    /**
     * The bridge comes from the overridable createJsBridge and is registered under its own
     * interface name.
     */
    protected void addJsBridge(final WebView webView) {
        JsBridge jsBridge = createJsBridge(webView);
        webView.addJavascriptInterface(jsBridge, jsBridge.getInterfaceName());
    }

    protected JsBridge createJsBridge(final WebView webView) {
        return new DefaultJsBridge();
    }

    protected void setWebClient(final WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Exceptions from the callable or from execute are only logged. Calling this before
     * onActivityCreated fails on the null jsEventHandler, and that failure is logged as well.
     */
    protected void runJsEvent(Callable<WebBridge.Command> callable) {
        try {
            jsEventHandler.execute(callable.call());
        } catch (Exception ex) {
            Log.error(LOG_TAG, "executeJSEvent exception", ex);
        }
    }

    /**
     * With pullToRefresh off, the layout is disabled, so the swipe gesture does nothing.
     */
    private void setupRefreshLayout() {
        if (getView() == null) {
            return;
        }

        refreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh_layout);
        if (refreshLayout != null) {
            if (setting.pullToRefresh) {
                refreshLayout.setColorSchemeResources(
                        R.color.bc_color_main_style, R.color.bc_color_main_style,
                        R.color.bc_color_main_style, R.color.bc_color_main_style);
                refreshLayout.setOnRefreshListener(refreshListener);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }
}
