package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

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
}
