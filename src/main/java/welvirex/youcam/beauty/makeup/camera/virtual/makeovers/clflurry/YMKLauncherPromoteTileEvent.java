package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.banner.BannerPrototype;

/**
 * A promotion tile on the home screen (by its ad unit type): shown or tapped, with its banner.
 */
public class YMKLauncherPromoteTileEvent extends FlurryEvent {
    private static final Map<String, Boolean> shown = new ConcurrentHashMap<>();
    private static final Map<String, Integer> lastShownIndex = new ConcurrentHashMap<>();

    public enum Operation {
        SHOW("show"),
        CLICK("click");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** Whether the tile of this type was reported as shown since it came into view. */
    public static boolean isShown(String type) {
        return Boolean.TRUE.equals(shown.get(type));
    }

    public static void setShown(String type, boolean isShown) {
        shown.put(type, isShown);
    }

    /** The banner index last reported as shown for this type; -1 for none. */
    public static int getLastShownIndex(String type) {
        final Integer index = lastShownIndex.get(type);
        return index != null ? index : -1;
    }

    public static void setLastShownIndex(String type, int index) {
        lastShownIndex.put(type, index);
    }

    public static final class Builder {
        private final Map<String, String> params;

        public Builder(Operation operation) {
            params = buildVersionParams("1", operation.name);
        }

        public Builder setBanner(BannerPrototype.BannerItem item) {
            params.put("banner", item.title);
            params.put("index", String.valueOf(item.index));
            return this;
        }
    }

    public YMKLauncherPromoteTileEvent(Builder builder) {
        super("YMK_Launcher_Promote_Tile", "1");
        addCommonParams(builder.params);
    }
}
