/*
 * Builds the YMK_torterra event. The builder seeds launch "yes", ver 4 and two values read from
 * YMKTorterraProvider, and its setters add accuracy, availability and two colour strings. send
 * passes the builder's map to a private event, which adds the common session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.heartbeat.YMKTorterraProvider;

public class TorterraEvent extends FlurryEvent
{
    private TorterraEvent(TorterraEventBuilder builder)
    {
        super("YMK_torterra");
        addCommonParams(builder.getParams());
    }

    public static final class TorterraEventBuilder
    {
        private final Map<String, String> params = new HashMap();

        public TorterraEventBuilder()
        {
            this.params.put("launch", "yes");
            // Reading LazyInitInfo.INSTANCE initialises that holder class on first access if it is
            // not yet loaded; its macAddress field is stored under size1.
            this.params.put("size1", YMKTorterraProvider.LazyInitInfo.INSTANCE.macAddress);
            this.params.put("ver", "4");
            this.params.put("user_idfa_limited", YMKTorterraProvider.getAdvertisingIdLimited());
        }

        public void send()
        {
            // The event keeps this builder's map, so setter calls after send would alter the
            // params of the event already sent.
            new TorterraEvent(this).send();
        }

        public TorterraEventBuilder setAccuracy(String accuracy)
        {
            this.params.put("accuracy", accuracy);
            return this;
        }

        public TorterraEventBuilder setAvailable(boolean available)
        {
            this.params.put("available", FlurryEvent.yesNo(available));
            return this;
        }

        public TorterraEventBuilder setColor1(String color)
        {
            this.params.put("color1", color);
            return this;
        }

        public TorterraEventBuilder setColor2(String color)
        {
            this.params.put("color2", color);
            return this;
        }

        /**
         * Package-visible so the event constructor can read the map.
         */
        Map<String, String> getParams()
        {
            return this.params;
        }
    }
}
