// Stand-in for the maker's community live-stream screen, com.cyberlink.beautycircle.controller
// .activity.LiveAudienceActivity: lays out the subclass's layout and puts the live panel (with the
// audience fragment in it) over it. No live stream or shop server can be had here: the panel shows
// no stream and a checkout fails.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.CheckoutResponse;

import java.io.IOException;
import java.util.List;

import ycl.livecore.pages.live.fragment.AudienceFragment;

public abstract class LiveAudienceActivity extends FragmentActivity {

    /** Opens the links of the stream's pages. */
    public final class LinkHandler {
        public void openUrl(String url) {
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    protected final LinkHandler linkHandler = new LinkHandler();
    protected AudienceFragment audienceFragment;
    protected DraggableLivePanel livePanel;
    /** The layer over the stream's page, which a camera mode hides. */
    protected View overlayView;
    protected boolean isSponsoredMode;
    protected boolean isLiveCameraMode;
    protected boolean isBrandLive;
    protected boolean isFloatingEnabled;
    private boolean controlsShown = true;

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setupLivePanel();
    }

    /** Puts the live panel over the layout and the audience fragment into it. */
    protected void setupLivePanel() {
        overlayView = new View(this);
        ((ViewGroup) findViewById(android.R.id.content)).addView(overlayView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        livePanel = new DraggableLivePanel(this);
        livePanel.setId(View.generateViewId());
        ((ViewGroup) findViewById(android.R.id.content)).addView(livePanel,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        audienceFragment = new AudienceFragment();
        getSupportFragmentManager().beginTransaction().add(livePanel.getId(), audienceFragment).commitNow();
    }

    /** The fragment that shows the post or stream content: none here. */
    protected Fragment getContentFragment() {
        return null;
    }

    protected void minimizeToFloatingWindow() {
        audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
    }

    protected void toggleControls(boolean animate) {
        controlsShown = !controlsShown;
        audienceFragment.setOverlayVisible(controlsShown);
    }

    /** The shop server that checks a cart out can't be had here: the checkout fails. */
    protected ListenableFuture<CheckoutResponse> requestCheckout(List<String> productIds, String cartId,
                                                                 String accountToken, String source, String sourceId) {
        return Futures.immediateFailedFuture(new IOException("no shop server"));
    }

    /** Handles back; true when handled. */
    protected boolean handleBackPressed() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }
}
