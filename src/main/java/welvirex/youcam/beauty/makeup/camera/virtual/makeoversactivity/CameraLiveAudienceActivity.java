/*
 * Runs a live-stream audience page that can switch into a camera mode with a shopping cart.
 * enterCameraMode hides the stream's content, hands the intent to LiveCameraPresenter and applies
 * the intent's extras. Those extras decide whether a cart widget is built, whether the live panel
 * is docked as a floating window or hidden, and whether the cart badge shows. restoreCameraMode
 * undoes this: it releases the cart widget and brings the panel back, either through a floating
 * animation or by making it visible. The purchase dialog is built around whichever widget is held
 * when it is first shown.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShoppingCartUi;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCallback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraPresenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProductsFragment;

import ycl.livecore.pages.live.ProductPanelListener;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements CameraModeCallback, ProductPanelListener {
    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private LiveCameraPresenter cameraPresenter;
    private View purchaseContainer;
    private View checkoutButton;
    private TextView cartIndicator;
    private View cameraPanelContainer;
    private View backButton;
    private ProductsFragment purchaseDialog;
    private ShoppingCartWidget shoppingCartWidget;
    /**
     * One-shot listener: when the panel's animation ends it tells the audience fragment and has it
     * update its layout, then unregisters itself, so only an animation started through
     * startFloatingAnimation reaches it.
     */
    private DraggableLivePanel.AnimationCompleteCallback animationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (CameraLiveAudienceActivity.this.audienceFragment != null) {
                CameraLiveAudienceActivity.this.audienceFragment.onPanelAnimationEnd();
                CameraLiveAudienceActivity.this.audienceFragment.updateLayout();
            }
            if (CameraLiveAudienceActivity.this.livePanel != null) {
                CameraLiveAudienceActivity.this.livePanel.setAnimationCompleteCallback(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved instance state is never passed on; the base class always receives null here.
        super.onCreate(null);
        // Taps on the camera area only close the purchase panel, and the back button runs the same
        // handling as the system back key.
        findViewById(R.id.CameraArea).setOnClickListener(view -> onCameraAreaClick(view));
        this.purchaseContainer = findViewById(R.id.product_purchase_container);
        this.checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = findViewById(R.id.cameraPanelContainer);
        this.cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);
        // The presenter is created and its camera started here, before any enterCameraMode call,
        // so every lifecycle callback below has a presenter.
        this.cameraPresenter = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        this.cameraPresenter.startCamera();
        this.backButton = findViewById(R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        this.backButton.setOnClickListener(view -> onBackClicked(view));
    }

    private void onCameraAreaClick(View v) {
        ShoppingCartUi.slideOutView(this.purchaseContainer);
    }

    private void onBackClicked(View v) {
        handleBackPressed();
    }

    /**
     * Creates the cart widget when none is held and hands it to the presenter. Later calls just
     * refresh it. Without both views nothing happens, so shoppingCartWidget can stay null.
     */
    private void setupShoppingCart() {
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (this.shoppingCartWidget == null) {
                this.shoppingCartWidget = ShoppingCartUi.createShoppingCartWidget(this, this.checkoutButton, this.cartIndicator, view -> onCheckoutClicked(view));
                this.cameraPresenter.setShoppingCart(this.shoppingCartWidget);
                return;
            }
            this.shoppingCartWidget.refresh();
        }
    }

    private void onCheckoutClicked(View v) {
        // Sends the widget's current cart items with the account token. On success the response's
        // targetUrl is opened through linkHandler; on failure only a debug log is written. The
        // widget is read at click time, and this listener is only attached by setupShoppingCart.
        AsyncHelper.addCallback(requestCheckout(this.shoppingCartWidget.getCartItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse response) {
                linkHandler.openUrl(response.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.debug("CameraLiveAudienceActivity", "", t);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.debug("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // The presenter's callbacks are crossed: onStart and onStop here call its onResume and
        // onPause, while onResume and onPause call its onStart and onStop.
        this.cameraPresenter.onResume();
    }

    @Override
    protected void onResume() {
        Log.debug("CameraLiveAudienceActivity", "onResume");
        super.onResume();
        this.cameraPresenter.onStart();
        // No paused page is recorded while resumed; onPause records "cameraView", and each resume
        // sets the status image path to the same value.
        Globals.getInstance().setPausedPage((String) null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        Log.debug("CameraLiveAudienceActivity", "onPause");
        this.cameraPresenter.onStop();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.debug("CameraLiveAudienceActivity", "onStop");
        this.cameraPresenter.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("CameraLiveAudienceActivity", "onDestroy");
        this.cameraPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the transition when this activity closes.
        overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_camera_live_audience;
    }

    @Override
    public void enterCameraMode(Intent intent) {
        // The presenter handles the intent before applyIntentExtras reads the flags. The content
        // fragment's view is hidden last, and only when both the fragment and its view exist.
        this.overlayView.setVisibility(View.GONE);
        this.audienceFragment.setCameraMode(true);
        this.audienceFragment.setOverlayVisible(false);
        this.cameraPresenter.handleIntent(intent);
        applyIntentExtras(intent);
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void restoreCameraMode() {
        // The widget is released and the field cleared after the badge update. That way a later
        // setupShoppingCart creates a new one instead of refreshing a released one.
        if (this.shoppingCartWidget != null) {
            this.shoppingCartWidget.release();
        }
        this.audienceFragment.setCameraMode(false);
        this.cameraPresenter.hideCamera();
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }
        ShoppingCartUi.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        this.shoppingCartWidget = null;
        // Brand live streams come back through the floating animation, which also resets the
        // fragment's UI mode; other streams just show the panel again.
        if (isBrandLive) {
            startFloatingAnimation();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // The dialog lets go of the widget it was built with and is discarded, so the next
        // setupPurchaseDialog builds a new one around the widget held then.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            this.purchaseDialog = null;
        }
    }

    private void applyIntentExtras(Intent intent) {
        // Every flag defaults to false, so a missing extra turns that mode off.
        isSponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        isLiveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        isBrandLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean containShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean isPiPEnable = intent.getBooleanExtra("extra_enable_pip", false);
        if (isSponsoredMode) {
            // This class sets isFloatingEnabled but never clears it, so later non-sponsored
            // entries also take the floating-window branch below.
            isFloatingEnabled = true;
            setupShoppingCart();
            ShoppingCartUi.setPanelShown(this.livePanel, isPiPEnable);
        } else {
            if (isBrandLive || isFloatingEnabled) {
                this.audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                int screenWidth = this.livePanel.getWidth();
                int screenHeight = this.livePanel.getHeight();
                int attachedPanelWidth = (int) (((float) this.livePanel.getWidth()) * this.livePanel.getXScaleRatio());
                int attachedPanelHeight = (int) (((float) this.livePanel.getHeight()) * this.livePanel.getYScaleRatio());
                // Dock the floating panel at the bottom right, kept clear of the back button
                int x = (screenWidth - attachedPanelWidth) - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int y = ((screenHeight - attachedPanelHeight) - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp)) - this.backButton.getHeight();
                // Example: a 1080×1920 panel with scale ratios of 0.3 gives a 324×576 attached
                // panel. With a 36 px margin and a 144 px back button, x = 1080 − 324 − 36 = 720
                // and y = 1920 − 576 − 36 − 144 = 1164.
                this.livePanel.moveTo(x, y);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }
            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when sponsored mode and the cart extra are both true; every other
        // combination hides it.
        ShoppingCartUi.updateCartBadge((isSponsoredMode && containShoppingCart) ? true : false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    @Override
    public void setupPurchaseDialog(Bundle bundle) {
        // The dialog is built once, with the widget held at that moment, which is null outside
        // sponsored mode. Each call slides the container in again.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ShoppingCartUi.showCartDialog(this, R.id.product_purchase_container, this.shoppingCartWidget, bundle);
        }
        ShoppingCartUi.slideInView(this, this.purchaseContainer);
    }

    @Override
    protected boolean handleBackPressed() {
        // A back press that closes an open purchase panel is consumed. Only when nothing was
        // closed is the badge hidden and the base back handling run.
        if (ShoppingCartUi.slideOutView(this.purchaseContainer)) {
            return true;
        }
        ShoppingCartUi.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    private void startFloatingAnimation() {
        // Without a panel nothing happens. The callback is registered before playAnimation so the
        // end of this run reaches the fragment.
        if (this.livePanel != null) {
            if (this.audienceFragment != null) {
                this.audienceFragment.setUIMode(this.audienceFragment.getDefaultUIMode());
                this.audienceFragment.onPanelAnimationStart();
            }
            this.livePanel.setAnimationCompleteCallback(this.animationCallback);
            this.livePanel.playAnimation();
        }
    }
}
