/*
 * Builds the event for the first tap on a brand icon. Builder.send() makes the event, which fills
 * a map with the feature's name, the brand count as text and version "1". The map is then handed
 * to addCommonParams and the event is sent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * The first tap ever on a brand icon, with how many brands the list offered.
 */
public class BrandIconFirstClickEvent extends FlurryEvent {
    public static final class Builder {
        private final YMKFeatures.EventFeature eventFeature;
        private final int brandCount;

        public Builder(YMKFeatures.EventFeature eventFeature, int brandCount) {
            this.eventFeature = eventFeature;
            this.brandCount = brandCount;
        }

        public void send() {
            new BrandIconFirstClickEvent(this).send();
        }
    }

    /**
     * The constructor is private, so the Builder is the only way to make this event. A null
     * feature reaches getName() here and throws NullPointerException when send() is called.
     */
    private BrandIconFirstClickEvent(Builder builder) {
        super("YMK_Brand_Icon_First_Click");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", builder.eventFeature.getName());
        params.put("brand_count", String.valueOf(builder.brandCount));
        params.put("ver", "1");
        addCommonParams(params);
    }
}
