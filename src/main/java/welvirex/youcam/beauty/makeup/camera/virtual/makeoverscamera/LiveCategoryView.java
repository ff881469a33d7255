package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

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
}
