package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * An action on the look-sharing page; a share carries its category and number of tags.
 */
public class YMKShareLooksEvent extends FlurryEvent {
    private static volatile boolean titleFocused;

    public enum Operation {
        SHOW("show"),
        POST_TITLE("post_title"),
        CATEGORY("category"),
        ADD_TAGS("add_tags"),
        SHARE("share");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public YMKShareLooksEvent(String operation) {
        this(operation, null, -1);
    }

    /**
     * @param tagCount the number of tags; negative when not a share
     */
    public YMKShareLooksEvent(String operation, String category, int tagCount) {
        super("YMK_Share_Looks", "1");
        final Map<String, String> params = paramsWithOperation(operation);
        params.put("title_focused", yesNo(titleFocused));
        params.put("category", category);
        if (tagCount >= 0) {
            params.put("tag_count", String.valueOf(tagCount));
        }
        addCommonParams(params);
    }

    public static void setTitleFocused(boolean value) {
        titleFocused = value;
    }
}
