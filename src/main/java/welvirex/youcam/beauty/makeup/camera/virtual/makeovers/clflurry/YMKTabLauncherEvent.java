/*
 * Sends the "YMK_Tab_Launcher" analytics event for one launcher or camera operation, with version
 * "3" and the operation's value as parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class YMKTabLauncherEvent extends FlurryEvent {
    public enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera");
        final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }

    public YMKTabLauncherEvent(Operation operation) {
        super("YMK_Tab_Launcher");

        Map<String, String> params = buildVersionParams("3", operation.getValue());
        addCommonParams(params);
    }

}
