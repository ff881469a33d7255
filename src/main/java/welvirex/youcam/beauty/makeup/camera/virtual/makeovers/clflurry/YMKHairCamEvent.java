package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * An action in the hair camera, with the page the camera was opened from.
 */
public class YMKHairCamEvent extends FlurryEvent {
    private static final String EXTRA_SOURCE = "Source";
    private static volatile Source source = Source.LAUNCHER;

    private final Map<String, String> params;

    public enum Operation {
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        ADD_TO_CART("add_to_cart");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page");

        final String name;

        Source(String name) {
            this.name = name;
        }

        /** Takes the source that the starting screen put in the intent, if any. */
        /** Takes the page that the intent names as the camera's source, if it names one. */
        public static void updateFromIntent(Intent intent) {
            final String value = intent.getStringExtra(EXTRA_SOURCE);
            for (Source s : values()) {
                if (s.name.equals(value)) {
                    source = s;
                }
            }
        }
    }

    public YMKHairCamEvent(Operation operation) {
        super("YMK_HairCam", "1");
        params = paramsWithOperation(operation.name);
        params.put("source", source.name);
        // addCommonParams keeps this map, so what setProduct adds is sent too.
        addCommonParams(params);
    }

    public static void setSource(Source value) {
        source = value;
    }

    public YMKHairCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        params.put("feature", feature.getName());
        params.put("sku_guid", skuGuid);
        params.put("item_guid", skuItemGuid);
        return this;
    }
}
