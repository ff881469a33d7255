package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;
import java.util.UUID;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCategoryCtrl;

/**
 * An action in the live makeup camera, with where the camera was opened from, its mode and tab,
 * and what the user did in this camera session so far (feature changed, tab clicked, captured,
 * look applied).
 */
public class YMKLiveCamEvent extends FlurryEvent {
    /** Where a screen puts the page that opens the camera. */
    private static final String EXTRA_SOURCE = "Source";

    /** The id of the current camera session, renewed each time the camera starts. */
    public static volatile String eventId = UUID.randomUUID().toString();

    private static volatile Source source = Source.LAUNCHER;
    private static volatile String featureName = "";
    private static volatile boolean featureChanged;
    private static volatile boolean tabClicked;
    private static volatile boolean captured;
    private static volatile boolean lookApplied;
    /** Off while the camera serves a video consultation, which sends no live-cam events. */
    private static volatile boolean enabled = true;

    private final Map<String, String> params;

    public enum Operation {
        FEATURE_CLICK("feature_click"),
        FEATURE_SLIP("feature_slip"),
        COLOR_INTENSITY("color_intensity"),
        SHINE_INTENSITY("shine_intensity"),
        MORE_PREMIUM("more_premium"),
        ADD_TO_CART("add_to_cart"),
        ADD_TO_CART_ON_BALL("add_to_cart_on_ball"),
        TAB_PAGE_SHOW("tab_page_show"),
        ONE_TO_ONE_ICON("one_to_one_icon"),
        ONE_TO_ONE_LINK("one_to_one_link");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Mode {
        CAMERA("camera");

        final String name;

        Mode(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER("launcher"),
        PREVIEW_PAGE("preview_page"),
        RESULT_PAGE_CAM("result_page_cam"),
        ALBUM_CAM("album_cam"),
        AI_CAM("ai_cam"),
        BARCODE_SCAN("barcode_scan"),
        ONE_TO_ONE_HISTORY("one_to_one_history");

        final String name;

        Source(String name) {
            this.name = name;
        }

        /** Tells the camera that this intent opens it from this page. */
        public void writeToIntent(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name);
        }

        /**
         * A camera session starts: takes the page from the intent (keeping the current one when
         * it names none) and clears what the last session did.
         */
        public static void updateFromIntent(Intent intent) {
            final String value = intent.getStringExtra(EXTRA_SOURCE);
            for (Source s : values()) {
                if (s.name.equals(value)) {
                    source = s;
                }
            }
            eventId = UUID.randomUUID().toString();
            featureChanged = false;
            tabClicked = false;
            captured = false;
            lookApplied = false;
        }
    }

    public YMKLiveCamEvent(Operation operation, Mode mode, LiveCategoryCtrl.TabCategory tabCategory) {
        super("YMK_LiveCam", "1");
        params = paramsWithOperation(operation.name);
        params.put("source", source.name);
        params.put("mode", mode.name);
        params.put("tab", tabCategory.getEventName());
        params.put("feature", featureName);
        params.put("feature_changed", yesNo(featureChanged));
        params.put("tab_clicked", yesNo(tabClicked));
        params.put("captured", yesNo(captured));
        params.put("look_applied", yesNo(lookApplied));
        params.put("event_id", eventId);
        // addCommonParams keeps this map, so what the setters below add is sent too.
        addCommonParams(params);
    }

    public YMKLiveCamEvent setFavoriteLookCounts(int favoriteTotal, int pfLookTotal, int myLookTotal) {
        params.put("favorite_total", String.valueOf(favoriteTotal));
        params.put("pf_look_total", String.valueOf(pfLookTotal));
        params.put("my_look_total", String.valueOf(myLookTotal));
        return this;
    }

    public YMKLiveCamEvent setProduct(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        params.put("feature", feature.getName());
        params.put("sku_guid", skuGuid);
        params.put("item_guid", skuItemGuid);
        return this;
    }

    public static void setSource(Source value) {
        source = value;
    }

    public static void setFeatureName(String name) {
        featureName = name;
    }

    public static void setFeatureChanged(boolean value) {
        featureChanged = value;
    }

    public static void setTabClicked(boolean value) {
        tabClicked = value;
    }

    public static void setCaptured(boolean value) {
        captured = value;
    }

    public static void setLookApplied(boolean value) {
        lookApplied = value;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
