/*
 * Sends the YMK_MakeupTipsCategory_Clicks event with the category id in decimal under CategoryID,
 * e.g. 42 becomes "42".
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class TipsCategoryClickEvent extends FlurryEvent {

    public TipsCategoryClickEvent(final long categoryId) {

        super("YMK_MakeupTipsCategory_Clicks");

        Map<String, String> params = new HashMap<>();
        params.put("CategoryID", String.valueOf(categoryId));

        addCommonParams(params);
    }
}
