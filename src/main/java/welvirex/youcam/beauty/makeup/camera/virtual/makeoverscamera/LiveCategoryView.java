package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;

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

    /** The engine behind the apply-effect front. */
    LiveMakeupCtrl getMakeupCtrl();

    /** The camera records video (the live preview camera); the panels take their video layouts. */
    boolean isVideoMode();

    /** The preview fills the screen, so the panels are drawn over it without their background. */
    boolean isTransparentMode();

    /** The camera shows its preview. */
    boolean isStarted();

    /** The shopping cart the camera shows, or null. */
    ShoppingCartWidget getShoppingCartWidget();

    boolean isAddToCartHidden();

    /** Shows a short message over the preview. */
    void showHint(String hint);

    /** What the camera events report as the mode. */
    YMKLiveCamEvent.Mode getEventMode();

    /** What the camera events report as the tab. */
    LiveCategoryCtrl.TabCategory getEventFeature();

    /** The camera's SKU panel configuration; the project holds none, so null. */
    default Object getSkuPanelConfig() {
        return null;
    }

}
