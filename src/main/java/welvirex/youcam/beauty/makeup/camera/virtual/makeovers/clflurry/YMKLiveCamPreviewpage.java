package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The preview page after a live camera shot: shown, or one of its buttons.
 */
public class YMKLiveCamPreviewpage extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        SAVE("save"),
        SHARE("share"),
        COLLAGE("collage");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLiveCamPreviewpage(Operation operation) {
        super("YMK_LiveCam_Previewpage", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
