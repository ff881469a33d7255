/*
 * Records the result page's campaign pop-up. Builder creates the parameter map from version "1"
 * and the operation, and the setters add the event id and template key. send() hands that map to
 * the private constructor, which adds the common parameters before the event is sent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The campaign pop-up of the result page: shown, shared from or cancelled, with the campaign's
 * event id and the chosen template.
 */
public class YMKResultPagePopupEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        SHARE("share"),
        CANCEL("cancel");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Map<String, String> params;

        public Builder(Operation operation) {
            params = buildVersionParams("1", operation.name);
        }

        public Builder setEventId(String eventId) {
            // A setter that is not called leaves its key out of the map entirely.
            params.put("event_id", eventId);
            return this;
        }

        public Builder setTemplateKey(String templateKey) {
            params.put("template", templateKey);
            return this;
        }

        public void send() {
            new YMKResultPagePopupEvent(params).send();
        }
    }

    private YMKResultPagePopupEvent(Map<String, String> params) {
        super("YMK_Result_Page_Popup", "1");
        addCommonParams(params);
    }
}
