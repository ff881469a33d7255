package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A notification reached the device (shown, or filtered out for the reason given).
 */
public class YMKPushNotificationReceivedEvent extends FlurryEvent {
    /** Who sent the notification: the app itself (local promotions) or a push service. */
    public enum Provider {
        APP("app");

        private final String value;

        Provider(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * @param notificationId the push id, null for the app's own notifications
     */
    public YMKPushNotificationReceivedEvent(String notificationId, Provider provider, String initialId, String filteredReason) {
        super("YMK_Push_Notification_Received");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put("nid", notificationId);
        params.put("provider", provider.value());
        params.put("initial_id", initialId);
        params.put("filtered_reason", filteredReason);
        addCommonParams(params);
    }
}
