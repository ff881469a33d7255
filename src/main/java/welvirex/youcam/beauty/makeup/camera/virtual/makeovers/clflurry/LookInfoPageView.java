/*
 * Builds the YMK_PageView_LookInfo event with the look guid put under look_guid as given, null
 * included.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class LookInfoPageView extends FlurryEvent {

    public LookInfoPageView(final String lookGuid) {

        super("YMK_PageView_LookInfo");

        Map<String, String> params = new HashMap<>();
        params.put("look_guid", lookGuid);
        addCommonParams(params);
    }
}
