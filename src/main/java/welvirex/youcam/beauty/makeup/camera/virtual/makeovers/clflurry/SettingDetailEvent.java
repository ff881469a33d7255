/*
 * Reports photo quality and the GPS flag as the Setting_Detail event. SettingDetailBuilder fills
 * its map in the constructor, and send() wraps it in a new event that goes out through
 * sendDeferred rather than send.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;

public class SettingDetailEvent extends FlurryEvent {

    public static final class SettingDetailBuilder {
        Map<String, String> params = new HashMap<>();

        public SettingDetailBuilder(final PhotoQuality photoQuality, final boolean isGPSOn) {

            // photoQuality must be non-null, since name() is called on it; the flag becomes "true"
            // or "false".
            params.put("photoQuality", photoQuality.name());
            params.put("gpsOnOff", String.valueOf(isGPSOn));
        }

        Map<String, String> getParams() {
            return params;
        }

        public void send() {

            new SettingDetailEvent(this).sendDeferred();
        }
    }

    public SettingDetailEvent(final SettingDetailBuilder builder) {

        super("Setting_Detail");

        // The builder's own map is passed, not a copy.
        addCommonParams(builder.getParams());
    }
}
