/*
 * Builds the YMK_Notification_Clicks event, tagged ver 4, from a notification id, provider and
 * initial source.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NotificationClickEvent extends FlurryEvent {

    public NotificationClickEvent(final String nid, final String provider, final String initialSource) {

        super("YMK_Notification_Clicks");

        Map<String, String> params = new HashMap<>();
        // Nid is omitted when null, while initial_id and Provider are put even when null.
        if (nid != null) {
            params.put("Nid", nid);
        }
        params.put("initial_id", initialSource);
        params.put("Provider", provider);
        params.put("ver", "4");

        addCommonParams(params);
    }

    // This event carries no context parameters.
    @Override
    public Map<String, String> buildContextParams() {

        // A new empty map is returned on every call, so changes a caller makes to it don't carry
        // over.
        return new HashMap<>();
    }
}
