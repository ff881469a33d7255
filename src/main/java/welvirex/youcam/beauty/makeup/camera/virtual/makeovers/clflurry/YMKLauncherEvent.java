package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.view.View;

import java.util.Collection;
import java.util.Map;

/**
 * The home screen: it was shown or left, or a tile was tapped; with what the visit did so far
 * (scrolled, farthest feed position seen, new badge shown, return visit).
 */
public class YMKLauncherEvent extends FlurryEvent {
    /** Whether the home screen is showing now. */
    public static volatile boolean isShowing;
    /** Whether this showing came back to an already built home screen. */
    public static volatile boolean returnVisit;
    private static volatile boolean newBadge;
    private static volatile boolean scrolled;
    private static volatile int maxPosition;

    public enum TileType {
        NONE(""),
        LAUNCHER("launcher"),
        CAM("cam"),
        NATURAL("natural"),
        LOOKS("looks"),
        SKINCARE("skincare"),
        BRAND_WALL("brand_wall"),
        BEAUTY_ADVISER("beauty_adviser"),
        ONE_TO_ONE("one_to_one"),
        SETTING("setting");

        final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        NONE(""),
        SHOW("show"),
        CLICK("click");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Map<String, String> params;

        public Builder(TileType tileType, Operation operation) {
            params = buildVersionParams("1", operation.name);
            params.put("tile", tileType.name);
        }

        public Builder setVisibleViews(Collection<? extends View> views) {
            params.put("visible_tiles", String.valueOf(views.size()));
            return this;
        }

        /** The user leaves the home screen. */
        public Builder setLeave() {
            params.put("operation", "leave");
            return this;
        }

        /** The showing follows a refresh of the home screen's content. */
        public Builder setRefresh() {
            params.put("refresh", "yes");
            return this;
        }

        public void send() {
            if (Operation.SHOW.name.equals(params.get("operation"))) {
                isShowing = true;
            }
            new YMKLauncherEvent(params).send();
        }
    }

    private YMKLauncherEvent(Map<String, String> params) {
        super("YMK_Launcher");
        params.put("return_visit", yesNo(returnVisit));
        params.put("new_badge", yesNo(newBadge));
        params.put("scrolled", yesNo(scrolled));
        params.put("max_position", String.valueOf(maxPosition));
        addCommonParams(params);
    }

    /** A new showing of the home screen: nothing seen or done yet. */
    public static void reset() {
        newBadge = false;
        scrolled = false;
        maxPosition = 0;
    }

    public static void setNewBadge(boolean value) {
        newBadge = value;
    }

    public static void setScrolled(boolean value) {
        scrolled = value;
    }

    /** Keeps the farthest feed position seen in this showing (1-based). */
    public static void updatePosition(int position) {
        maxPosition = Math.max(maxPosition, position);
    }
}
