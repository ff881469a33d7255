/*
 * Records a share to an app, with its target and the page the share began from. The starting page
 * lives in a static field that setSource changes and that each new event reads when it is
 * constructed. It is never reset here, so it keeps the last value set.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A photo or look was shared to an app, with the page the share started from.
 */
public class YMKShareToEvent extends FlurryEvent {
    /**
     * Starts as RESULT_PAGE, so shares made before any setSource call report "result_page".
     */
    private static volatile Source source = Source.RESULT_PAGE;

    public enum Operation {
        SHARE("share");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        RESULT_PAGE("result_page"),
        BEFORE_AFTER("before_after"),
        LIVE_CAM_PREVIEW("livecam_preview"),
        HAIR_CAM_PREVIEW("haircam_preview");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public YMKShareToEvent(Operation operation, String target) {
        super("YMK_Share_To", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        params.put("share_to", target);
        params.put("source", source.name);
        addCommonParams(params);
    }

    public static void setSource(Source value) {
        source = value;
    }
}
