package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

import java.util.List;

/**
 * Live Category view
 */
public interface LiveCategoryView {
    /**
     * Categories in display order.
     */
    List<LiveCategoryCtrl.LiveCategory> getCategories();
    void selectCategory(LiveCategoryCtrl.LiveCategory category);

    /**
     * The apply-effect front of the live camera that the panels apply effects through.
     */
    ApplyEffectCtrl getApplyEffectCtrl();

    /** True while the camera records video (the panels use the video layouts and colours). */
    boolean isVideoMode();

    /** True when the panels are drawn see-through over the preview. */
    boolean isTransparentMode();

    /** True once the live camera's preview has started. */
    boolean isStarted();

    /** Shows a short hint over the preview. */
    void showHint(String text);

    /** The shop camera's cart; null where the camera has none. */
    ShoppingCartWidget getShoppingCartWidget();

    /** True when the camera hides the panels' add-to-cart buttons. */
    boolean isAddToCartHidden();
}
