/*
 * Reports daily horoscope card events: a Builder starts its parameters from buildVersionParams
 * with the operation's text, and each setter adds one card key. send then passes the map to a new
 * event and sends it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The daily horoscope card on the home screen: shown, fully shown, tapped, slid, or "see more".
 */
public class YMKDailyHoroscopeEvent extends FlurryEvent {
    public enum Operation {
        /**
         * NONE's text is empty, so the operation is passed on as an empty string.
         */
        NONE(""),
        CLICK_POST("click_post"),
        SEE_MORE_HOROSCOPE("see_more_horoscope"),
        SLIP("slip");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Card {
        DAILY_HOROSCOPE("daily_horoscope");

        final String name;

        Card(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Map<String, String> params;

        public Builder(Operation operation) {
            params = buildVersionParams("1", operation.name);
        }

        /**
         * Calling the same setter twice keeps only the last card, because the map holds one value
         * per key.
         */
        public Builder setShownCard(Card card) {
            params.put("shown_card", card.name);
            return this;
        }

        public Builder setFullyShownCard(Card card) {
            params.put("fully_shown_card", card.name);
            return this;
        }

        public Builder setClickedCard(Card card) {
            params.put("clicked_card", card.name);
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(params).send();
        }
    }

    /**
     * The version "1" is given to the superclass here as well as to buildVersionParams in the
     * builder.
     */
    private YMKDailyHoroscopeEvent(Map<String, String> params) {
        super("YMK_Daily_Horoscope", "1");
        addCommonParams(params);
    }
}
