/*
 * Shows a web page for virtual try-on and links it to the app through a JavaScript bridge named
 * "control". The try-on type comes from the fragment arguments in onCreate, is sent to the page
 * after the activity is created, and is copied into the bridge when it is built. When the page
 * reports "virtualTryOnResult", the listed SKU item GUIDs are stored in SkuManager2 under that
 * type and the listener is told on the UI thread. A "backToAPP" action just notifies the listener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.List;

import com.cyberlink.beautycircle.utility.js.WebBridge;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationJsCommands;

public class ConsultationWebFragment extends WebViewFragment
{
    private Listener listener;
    private String webViewType;
    private final WebViewClient webViewClient2 = new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Fires on each finished page load, including reloads.
            jsEventHandler.notifyWebReady();
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The command returned by setupRefreshLayout passes the try-on type from the arguments to
        // the page.
        this.runJsEvent(this::setupRefreshLayout);
    }
    
    private WebBridge.Command setupRefreshLayout() throws Exception
    {
        return ConsultationJsCommands.setVirtualTryOnType(webViewType);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, webViewType stays null, and that null is what the bridge and the page
        // command receive.
        if (getArguments() != null)
        {
            webViewType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }
    
    @Override
    protected WebViewFragment.JsBridge createJsBridge(final WebView webView)
    {
        return new ConsultationJsBridge(webView, this, webViewType);
    }
    
    @Override
    protected void setWebClient(WebView webView)
    {
        webView.setWebViewClient(webViewClient2);
    }
    
    public void setListener(final Listener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Called on the UI thread for "backToAPP". It only forwards to the listener and is a no-op
     * when none is set.
     */
    public void setupWebView()
    {
        if (listener != null)
        {
            listener.onBackToApp();
        }
    }
    
    public void releaseWebView()
    {
        // Runs after the bridge has already stored the result's GUIDs.
        if (listener != null)
        {
            listener.onTryOnResult();
        }
    }
    @JsonModel
    private static final class SkuResult
    {
        @SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs;
        
        /**
         * Gson calls this no-argument constructor before filling fields, so JSON without
         * "skuItemGUIDs" leaves an empty list rather than null.
         */
        private SkuResult()
        {
            this.skuItemGUIDs = Collections.emptyList();
        }
    }
    
    static class ConsultationJsBridge extends WebViewFragment.DefaultJsBridge
    {
        protected final Gson gson;
        private final WebView webView;
        private final ConsultationWebFragment fragment;
        private final String webViewType;
        
        ConsultationJsBridge(final WebView webView, final ConsultationWebFragment fragment, String webViewType)
        {
            this.gson = new GsonBuilder().create();
            this.webView = webView;
            this.fragment = fragment;
            this.webViewType = webViewType;
        }
        
        @Override
        @JavascriptInterface
        public void action(final String action, final String parameter)
        {
            // Action names match case-insensitively, and unknown actions are ignored.
            // JavascriptInterface calls arrive on a WebView background thread, hence the hops to
            // the UI thread through Globals.runOnUiThread.
            if ("virtualTryOnResult".equalsIgnoreCase(action))
            {
                final SkuResult result = gson.fromJson(parameter, SkuResult.class);
                SkuManager2.getInstance().setSkuIdsForKey(this.webViewType, result.skuItemGUIDs);
                Globals.runOnUiThread(this.fragment::releaseWebView);
            }
            else if ("backToAPP".equalsIgnoreCase(action))
            {
                Globals.runOnUiThread(this.fragment::setupWebView);
            }
        }
        
        @Override
        public String getInterfaceName()
        {
            return "control";
        }
    }
    
    public interface Listener
    {
        void onBackToApp();
        
        void onTryOnResult();
    }
}
