/*
 * Runs a post page whose live panel can switch into a camera mode with a shopping cart.
 * enterCameraMode hides the content view, gives the intent to LiveCameraPresenter and applies the
 * intent's extras. restoreCameraMode releases the cart widget and brings back the overlay, content
 * and panel. A gesture detector on the live panel turns single taps into closing the purchase
 * panel, leaving the floating window, or showing the controls. The cart widget is shared by the
 * presenter, the checkout button and the purchase dialog, and each restore drops it so the next
 * sponsored entry builds a new one.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShoppingCartUi;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraModeCallback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraPresenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProductsFragment;

import ycl.livecore.pages.live.ProductPanelListener;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements CameraModeCallback, ProductPanelListener {
    /**
     * Built from the application context when the activity is constructed, and attached to the
     * live panel in setupLivePanel.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets GestureDetector keep tracking the gesture, so
            // onSingleTapConfirmed can fire.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // An open purchase panel takes the tap. Otherwise a floating window calls
            // minimizeToFloatingWindow, resets the fragment to its default UI mode and restores
            // camera mode, while any other state shows the controls. The tap is always consumed.
            if (!ShoppingCartUi.slideOutView(CameraPostActivity.this.purchaseContainer)) {
                if (CameraPostActivity.this.audienceFragment.isFloatingWindow()) {
                    CameraPostActivity.this.minimizeToFloatingWindow();
                    CameraPostActivity.this.audienceFragment.setUIMode(CameraPostActivity.this.audienceFragment.getDefaultUIMode());
                    CameraPostActivity.this.restoreCameraMode();
                } else {
                    CameraPostActivity.this.toggleControls(true);
                }
            }
            return true;
        }
    });
    private ProductsFragment purchaseDialog;
    private View purchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private TextView cartIndicator;
    private View backButton;
    private LiveCameraPresenter cameraPresenter;
    private ShoppingCartWidget shoppingCartWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is dropped, and the camera presenter is created and started before the views
        // below are looked up.
        super.onCreate(null);
        setupCamera();
        findViewById(R.id.CameraArea).setOnClickListener(view -> onCameraAreaClick(view));
        this.purchaseContainer = findViewById(R.id.product_purchase_container);
        this.cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);
        this.checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = findViewById(R.id.cameraPanelContainer);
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

    private void setupCamera() {
        this.cameraPresenter = new LiveCameraPresenter(this, findViewById(R.id.camera_layout));
        this.cameraPresenter.startCamera();
    }

    @Override
    protected void setupLivePanel() {
        super.setupLivePanel();
        // Runs after the base setup so the detector goes onto the panel the base class prepared;
        // without it, single taps on the panel are not handled here.
        this.livePanel.setGestureDetector(this.gestureDetector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter's callbacks are crossed: onStart and onStop here call its onResume and
        // onPause, while onResume and onPause call its onStart and onStop.
        this.cameraPresenter.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.cameraPresenter.onStart();
        // No paused page is recorded while resumed; onPause sets it to "cameraView".
        Globals.getInstance().setPausedPage((String) null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        this.cameraPresenter.onStop();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.cameraPresenter.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.cameraPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_camera_post;
    }

    @Override
    protected boolean handleBackPressed() {
        // Closing an open purchase panel consumes the back press; otherwise the badge is hidden
        // before the base class handles back.
        if (ShoppingCartUi.slideOutView(this.purchaseContainer)) {
            return true;
        }
        ShoppingCartUi.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    @Override
    public void enterCameraMode(Intent intent) {
        // The fragment is switched to camera mode before the presenter sees the intent. The
        // content fragment's view is hidden last, and only when it exists.
        this.audienceFragment.setOverlayVisible(false);
        this.audienceFragment.setCameraMode(true);
        this.cameraPresenter.handleIntent(intent);
        applyIntentExtras(intent);
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    private void applyIntentExtras(Intent intent) {
        isSponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        isLiveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        isBrandLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean containShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean isPiPEnable = intent.getBooleanExtra("extra_enable_pip", false);
        // Sponsored mode builds or refreshes the cart and lets the PiP extra decide whether the
        // panel shows. Otherwise only brand live streams keep the panel, docked as a floating
        // window, and the camera panel container is hidden either way.
        if (isSponsoredMode) {
            setupShoppingCart();
            ShoppingCartUi.setPanelShown(this.livePanel, isPiPEnable);
        } else {
            if (isBrandLive) {
                this.audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                int screenWidth = this.livePanel.getWidth();
                int screenHeight = this.livePanel.getHeight();
                int attachedPanelWidth = (int) (((float) this.livePanel.getWidth()) * this.livePanel.getXScaleRatio());
                int attachedPanelHeight = (int) (((float) this.livePanel.getHeight()) * this.livePanel.getYScaleRatio());
                // Dock the floating panel at the bottom right, kept clear of the back button
                int x = (screenWidth - attachedPanelWidth) - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int y = ((screenHeight - attachedPanelHeight) - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp)) - this.backButton.getHeight();
                // Example: a 1080×1920 panel with ratios of 0.3 and a 36 px margin, beside a 144
                // px back button, is moved to x = 1080 − 324 − 36 = 720 and y = 1920 − 576 − 36 −
                // 144 = 1164.
                this.livePanel.moveTo(x, y);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }
            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when both sponsored mode and the cart extra are true.
        ShoppingCartUi.updateCartBadge((isSponsoredMode && containShoppingCart) ? true : false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    private void setupShoppingCart() {
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (this.shoppingCartWidget == null) {
                // Created when none is held and shared with the presenter. Later entries into camera
                // mode before restoreCameraMode only refresh it.
                this.shoppingCartWidget = ShoppingCartUi.createShoppingCartWidget(this, this.checkoutButton, this.cartIndicator, view -> onCheckoutClicked(view));
                this.cameraPresenter.setShoppingCart(this.shoppingCartWidget);
                return;
            }
            this.shoppingCartWidget.refresh();
        }
    }

    private void onCheckoutClicked(View v) {
        // Posts the widget's cart items with the account token. On success the returned targetUrl
        // opens through linkHandler; on failure the error is logged.
        AsyncHelper.addCallback(requestCheckout(this.shoppingCartWidget.getCartItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse response) {
                linkHandler.openUrl(response.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error("CameraPostActivity", "checkout request failed", t);
            }
        });
    }

    @Override
    public void restoreCameraMode() {
        // The overlay is shown again, the reverse of enterCameraMode.
        this.audienceFragment.setOverlayVisible(true);
        this.audienceFragment.setCameraMode(false);
        // Released, and cleared after the badge update, so the next sponsored entry creates a new
        // widget instead of refreshing a released one.
        if (this.shoppingCartWidget != null) {
            this.shoppingCartWidget.release();
        }
        this.cameraPresenter.hideCamera();
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }
        ShoppingCartUi.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        this.shoppingCartWidget = null;
        if (isBrandLive) {
            // Brand live streams return to the floating window; others simply show the panel
            // again.
            minimizeToFloatingWindow();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // Detaching the widget and dropping the dialog makes the next setupPurchaseDialog build a
        // fresh dialog.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            this.purchaseDialog = null;
        }
    }

    @Override
    public void setupPurchaseDialog(Bundle bundle) {
        // Built only once, with the widget held at that moment. Every call slides the container
        // in.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ShoppingCartUi.showCartDialog(this, R.id.product_purchase_container, this.shoppingCartWidget, bundle);
        }
        ShoppingCartUi.slideInView(this, this.purchaseContainer);
    }
}
