package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A photo was saved from a preview page, with the button used and whether the look was changed
 * there; the edit center sends it once the save is done.
 */
public class YMKSaveEvent extends FlurryEvent {
    public enum Page {
        LIVE_CAM_PREVIEW("livecam_preview");

        final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum SaveButton {
        SAVE("save"),
        SHARE("share");

        final String name;

        SaveButton(String name) {
            this.name = name;
        }
    }

    public YMKSaveEvent(Page page, SaveButton saveButton, boolean changed) {
        super("YMK_Save", "1");
        final Map<String, String> params = defaultParams();
        params.put("page", page.name);
        params.put("button", saveButton.name);
        params.put("changed", yesNo(changed));
        addCommonParams(params);
    }
}
