/*
 * Lists what a live camera screen exposes: applying a SKU at a position, the camera controller,
 * the event mode and tab category, the shopping cart, readiness and facing queries, and control
 * over panels, tabs, categories, title, messages, progress, the status indicator and opening URIs.
 * isEditing is the only method with a body, and it always returns false.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.CameraController;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

public interface LiveCameraView {
    void applySku(SkuUnit2 sku, int position);

    CameraController getCameraController();

    YMKLiveCamEvent.Mode getMode();

    LiveCategoryCtrl.TabCategory getTabCategory();

    ShoppingCartWidget getShoppingCart();

    boolean isCameraReady();

    boolean isLiveMode();

    /** The look list is in its edit mode; no camera screen has one, so it is off. */
    default boolean isEditing() {
        return false;
    }

    boolean isFrontFacing();

    boolean isPanelShown();

    void hideCategories();

    void openSharedUri(Uri uri);

    void setPageIndex(int index);

    void setPanelVisible(boolean visible);

    void setTabsEnabled(boolean enabled);

    void setTitle(String title);

    void showCategories();

    void showMessage(CharSequence message);

    void setProgressShown(boolean shown);

    void setStatusIndicator(int res);

    void openUri(Uri uri);
}
