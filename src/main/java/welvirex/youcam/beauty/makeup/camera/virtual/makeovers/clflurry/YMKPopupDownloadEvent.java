/*
 * Builds the event for the sign-in pop-up shown before a download, from one of six operations. The
 * constructor is public and only prepares the parameters; nothing in this class calls send().
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The sign-in pop-up before a download: shown, or how it was left.
 */
public class YMKPopupDownloadEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CANCEL("cancel"),
        CONNECT_WITH_SOCIAL("connect_with_social"),
        LOG_IN("log_in"),
        SIGN_UP("sign_up"),
        OTHERS("others");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKPopupDownloadEvent(Operation operation) {
        super("YMK_Popup_Download", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
