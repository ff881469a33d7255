package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * Writes the brands (or products) shown in a list as "name:value:count" entries joined by commas,
 * for the impression events.
 */
final class VendorCustomerFormatter {
    private VendorCustomerFormatter() {
    }

    static String format(Map<String, Integer> counts, Map<String, String> values) {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (text.length() > 0) {
                text.append(',');
            }
            final String value = values.get(entry.getKey());
            text.append(entry.getKey()).append(':').append(value == null ? "" : value).append(':').append(entry.getValue());
        }
        return text.toString();
    }
}
