package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The preview page after a hair camera shot: shown, or one of its buttons.
 */
public class YMKHairCamPreviewpage extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        SAVE("save"),
        SHARE("share");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
