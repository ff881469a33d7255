package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveLookManager;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;

/**
 * The live cam: the makeup camera that a post or a live stream shows over its own page, and that
 * a sku or look link opens. It can be kept alive while hidden (inactive).
 */
public class LiveCameraCtrl extends CameraCtrl {
    /** Opened with a sku or look to try ("LiveCameraMode"). */
    public boolean launchedWithSku;
    /** Opened from a sponsored post ("SponsoredMode"): the sku extras are read again. */
    public boolean launchedFromCamera;
    private boolean active = true;
    private ShoppingCartWidget shoppingCart;

    public LiveCameraCtrl(FragmentActivity activity, MakeoverScreen screen, View rootView, GPUImageCameraView cameraView, Listener listener) {
        super(activity, screen, null, rootView, cameraView, listener);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        setButtonsClickable(active);
    }

    public void setShoppingCartWidget(ShoppingCartWidget cart) {
        shoppingCart = cart;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCart;
    }

    /** Closes and opens the camera again. */
    public void resetCamera() {
        pause();
        resume();
    }

    public void startPreview() {
        resume();
    }

    public void clearSkuState() {
        LiveLookManager.getInstance().clear();
    }

    /** Applies the sku the activity's intent names. */
    public void reloadSku() {
        handleNewIntent();
    }

    public void handleIntent(Intent intent) {
        activity.setIntent(intent);
        handleNewIntent();
    }
}
