package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The AI camera (poster scan): shown, a poster shot, a scan that found its product.
 */
public class YMKAiCamEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        SNAP_POSTER("snap_poster"),
        SCAN_SUCCESS("scan_success");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKAiCamEvent(Operation operation) {
        super("YMK_AI_Cam", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
