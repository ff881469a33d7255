/*
 * Sends the "YMK_Upgrade_Notice" analytics event, recording which page showed the upgrade prompt,
 * what the user did and the times value. The enums supply both the parameter keys, through key(),
 * and their values.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKUpgradeNoticeEvent extends FlurryEvent {
    public YMKUpgradeNoticeEvent(Page page, Operation operation, String times) {
        super("YMK_Upgrade_Notice");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(Page.key(), page.value);
        params.put(Operation.key(), operation.getValue());
        // The times value is passed through as given, and is not parsed or checked.
        params.put("times", times);
        addCommonParams(params);
    }

    public enum Operation {
        show("show"),
        upgrade("upgrade"),
        cancel("cancel");

        private final String value;
        Operation(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }

        /**
         * Supplies the parameter name, which keeps the key next to the values it labels.
         */
        static final String key() {
            return "operation";
        }
    }

    public enum Page {
        home("home"),
        others("others");

        private final String value;
        Page(String value) {
            this.value = value;
        }

        static final String key() {
            return "page";
        }
    }
}
