package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * An action on the result (share) page of a saved photo, with where the photo came from and how
 * long the page has been showing.
 */
public class YMKResultPageEvent extends FlurryEvent {
    /** System.nanoTime() when the page (or the action being timed) started; 0 when unset. */
    public static volatile long startTime;
    private static volatile Source source = Source.EDIT_PHOTO;
    private static volatile boolean shown;

    public enum Operation {
        SHOW("show"),
        LEAVE("leave"),
        HOME("home"),
        CAMERA("camera"),
        SHARE("share"),
        SHARE_TO_BC("share_to_bc"),
        CLOUD_ALBUM("cloud_album"),
        DETAIL_PHOTO("detail_photo"),
        B_A_CARD("b_a_card"),
        QR_CODE("qr_code"),
        CONTINUE_EDITING_WORD("continue_editing"),
        YCP_USE("ycp_use"),
        YCP_INSTALL("ycp_install"),
        YCN_USE("ycn_use"),
        YCN_INSTALL("ycn_install");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        EDIT_PHOTO("edit_photo"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam"),
        DEEP_LINK("deeplink"),
        RE_EDIT_PHOTO("re_edit_photo"),
        RE_LIVE_CAM("re_livecam"),
        RE_DEEP_LINK("re_deeplink");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public YMKResultPageEvent(Operation operation) {
        this(operation, false);
    }

    /**
     * @param delayed the page's showing is logged late, after it came back to the screen
     */
    public YMKResultPageEvent(Operation operation, boolean delayed) {
        super("YMK_Result_Page", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("source", source.name);
        params.put("delayed", yesNo(delayed));
        params.put("shown_before", yesNo(shown));
        if (startTime > 0) {
            params.put("stay_time", toMillisString(System.nanoTime() - startTime));
        }
        if (operation == Operation.SHOW) {
            shown = true;
        }
        addCommonParams(params);
    }

    public static Source getSource() {
        return source;
    }

    public static void setSource(Source value) {
        source = value;
    }

    public static void setShown(boolean value) {
        shown = value;
    }
}
