package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A brand banner above a product list was tapped, on a page (featureroom, livecam, haircam).
 */
public class LandingBrandEvent extends FlurryEvent {
    public LandingBrandEvent(String bannerId, String page) {
        super("YMK_Landing_Brand");
        Map<String, String> params = new HashMap<>();
        params.put("banner_id", bannerId);
        params.put("page", page);
        params.put("ver", "1");
        addCommonParams(params);
    }
}
