package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.ymk.model.YMKFeatures.EventFeature;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the try-out events: the feature, the page the camera or editor was opened from (one
 * shared source), whether the user applied something since the last reset, and the look's
 * favourite kind. prepare() completes the parameters before sending.

 */
public class YMKApplyBaseEvent extends FlurryEvent {
    static volatile Source currentSource = Source.LIVE_CAM;
    private static volatile boolean applied;

    private EventFeature feature;

    public enum Source {
        LIVE_CAM("livecam"),
        SHADE_FINDER_CAM("shade_finder_cam"),
        AI_TRANSFER("ai_transfer"),
        BARCODE_SCAN("barcode_scan"),
        CM_GENERIC("cm_generic");

        final String name;

        Source(String name) {
            this.name = name;
        }

        void putSource(Map<String, String> params) {
            params.put("source", name);
        }

        void putSourceDetail(Map<String, String> params) {
            params.put("source_detail", name);
        }
    }

    /** Which kind of look a favourite was made from. */
    public enum FavoriteUse {
        MY_LOOK("my_look"),
        PF_LOOK("pf_look"),
        NO("no");

        final String name;

        FavoriteUse(String name) {
            this.name = name;
        }
    }

    YMKApplyBaseEvent(String name, EventFeature feature) {
        super(name);
        this.feature = feature;
        this.params = new HashMap<>();
    }

    public static void setSource(Source source) {
        currentSource = source;
    }

    /** The user applied something (an effect, a colour, an intensity) in a panel. */
    public static void markApplied() {
        applied = true;
    }

    /** A new camera or edit session: back to the default source, nothing applied. */
    public static void reset() {
        currentSource = Source.LIVE_CAM;
        applied = false;
    }

    /** Puts the applied item's values (sku, item, palette, pattern, intensity) into the event. */
    public static void fillEvent(EventFeature feature, DataEditCenter.DataEditItem item, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        if (item == null) {
            return;
        }
        if (item.getSku() != null) {
            event.params.put("sku_guid", item.getSku().getGuid());
        }
        event.params.put("item_guid", item.getItemGuid());
        event.params.put("palette_guid", item.getPaletteGuid());
        event.params.put("pattern_guid", item.getPatternGuid());
        event.params.put("intensity", String.valueOf(item.getIntensity()));
    }

    /** Puts several applied items into the event: each value lists the items' values, comma-separated, in order. */
    public static void addEditItems(EventFeature feature, List<? extends DataEditCenter.DataEditItem> items, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        for (DataEditCenter.DataEditItem item : items) {
            if (item == null) {
                continue;
            }
            appendParam(event, "sku_guid", item.getSku() != null ? item.getSku().getGuid() : "");
            appendParam(event, "item_guid", item.getItemGuid());
            appendParam(event, "palette_guid", item.getPaletteGuid());
            appendParam(event, "pattern_guid", item.getPatternGuid());
            appendParam(event, "intensity", String.valueOf(item.getIntensity()));
        }
    }

    private static void appendParam(YMKApplyBaseEvent event, String key, String value) {
        final String previous = event.params.get(key);
        final String entry = value != null ? value : "";
        event.params.put(key, previous == null ? entry : previous + "," + entry);
    }

    void setFeature(EventFeature feature) {
        this.feature = feature;
    }

    void updateStatus() {
        params.put("is_applied", yesNo(applied));
    }

    void putBaseParams() {
        if (feature != null) {
            params.put("feature", feature.getName());
        }
    }

    /** Subclasses put their version; by default the base parameters and version 1. */
    void putVersion() {
        putBaseParams();
        params.put("ver", "1");
    }

    /** Completes the parameters; the event is then ready to send. */
    public YMKApplyBaseEvent prepare() {
        putVersion();
        addCommonParams(params);
        return this;
    }
}
