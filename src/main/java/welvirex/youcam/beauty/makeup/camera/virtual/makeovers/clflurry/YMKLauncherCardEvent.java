/*
 * Reports a home card that was shown or tapped: the constructor puts the operation's text into the
 * map from paramsWithOperation and adds the common parameters, and the caller sends the event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A card on the home screen: shown or tapped.
 */
public class YMKLauncherCardEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CLICK("click");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
