// Stand-in for the maker's community web shop screen, com.cyberlink.beautycircle.controller.activity
// .BaseWebShopActivity: a web view (built in code) that opens the intent's "RedirectUrl", hands the
// links the page opens to the camera panel's link handler and then handleDeepLink, and shows an error
// line when it can't load. Over the page lies the camera frame of the app's layout
// "web_shop_camera_frame" (the picture-in-picture camera and its reference views).
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseWebShopActivity extends FragmentActivity {

    /** Plays or stops the page's media. */
    public final class PlaybackController {
        public void stop() {
            webView.onPause();
        }
    }

    /** Takes a link the page opens; true when it handled it. */
    public interface LinkHandler {
        boolean handle(Uri uri);
    }

    protected WebView webView;
    private LinkHandler cameraPanelLinkHandler;
    private TextView errorView;
    private final PlaybackController playbackController = new PlaybackController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        initCameraPanel();
        handleIntent(getIntent());
    }

    /** Builds the page: the web view and the error line. */
    protected void setupViews() {
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                return cameraPanelLinkHandler != null && cameraPanelLinkHandler.handle(uri) || handleDeepLink(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                closeDialog("loading");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorPage(true);
            }
        });
        errorView = new TextView(this);
        errorView.setText("The page could not be loaded.");
        errorView.setVisibility(View.GONE);
        root.addView(webView);
        root.addView(errorView);
        getLayoutInflater().inflate(getResources().getIdentifier("web_shop_camera_frame", "layout", getPackageName()), root);
        setContentView(root);
    }

    /** Sets up the camera panel over the page; the base has none. */
    protected void initCameraPanel() {
    }

    protected void handleIntent(Intent intent) {
        if (intent != null && intent.getStringExtra("RedirectUrl") != null) {
            openRedirectUrl(intent.getStringExtra("RedirectUrl"), intent.getStringExtra("SourceType"));
        }
    }

    /** The camera panel over the page takes the links it opens before handleDeepLink. */
    public void setCameraPanelLinkHandler(LinkHandler handler) {
        cameraPanelLinkHandler = handler;
    }

    /** The page is done with the named dialog (its loading dialog once it has loaded). */
    public void closeDialog(String dialogName) {
    }

    /** Handles a link the page opens; true when handled, false to let the page load it. */
    public boolean handleDeepLink(Uri uri) {
        return false;
    }

    protected void openRedirectUrl(String url, String sourceType) {
        showErrorPage(false);
        webView.loadUrl(url);
    }

    protected void showErrorPage(boolean shown) {
        errorView.setVisibility(shown ? View.VISIBLE : View.GONE);
        webView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    protected PlaybackController getPlaybackController() {
        return playbackController;
    }

    protected void resumeContent() {
        webView.onResume();
    }

    protected void reloadContent() {
        webView.reload();
    }

    /** The community's post page can't be had here: nothing opens. */
    protected void openPost(long postId, String sourceType) {
    }

    /** Goes back in the page's history, or closes the screen; true when handled. */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }
}
