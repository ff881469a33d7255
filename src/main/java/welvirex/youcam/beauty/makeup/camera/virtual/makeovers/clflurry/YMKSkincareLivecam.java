package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.abtest.ABTestController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

/**
 * Sends "YMK_Skincare_Livecam" analytics events through a Builder obtained from create(operation).
 * Static state shared by all events is set beforehand: the enable flag, the current source and the
 * score-shown flag. Each Builder reads that state once, in its constructor, and send() drops the
 * event unless the live cam is enabled.
 */
public class YMKSkincareLivecam extends FlurryEvent {
    /**
     * The flag is sticky: setScoreShown can only set it, and only startSession clears it.
     */
    private static boolean scoreShown = false; // Note: true if any screen shows score
    /**
     * Gates every send(); it stays false until setActive(true) is called.
     */
    private static boolean liveCamEnabled = false;
    /**
     * Read when a Builder is constructed, so setSource must be called before create() for the new
     * source to appear in that event.
     */
    private static Source source = Source.LAUNCHER;

    public static void setActive(boolean enabled) {
        liveCamEnabled = enabled;
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(String operation) {
            super();

            // Only these three operations report "score_show", using the flag's value at
            // construction time. A null operation throws a NullPointerException here.
            if (operation.equals("back")
                    || operation.equals("skin_diary")
                    || operation.equals("enter_background")) {
                params.put("score_show", yesNo(scoreShown));
            }
            params.put("operation", operation);
            params.put("ver", "5");
            params.put("source", source.getValue());

            // The A/B "group" key is added only when a skin care intro variant has been assigned,
            // not for UNDEFINED.
            ABTestController.ABTestSkinCareIntro abtestIntro = PreferenceHelper.getSkinCareIntro();
            if (abtestIntro != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                params.put("group", abtestIntro.getValue());
            }
        }

        /**
         * The time is stored as decimal milliseconds; for example, 1500 becomes "1500".
         */
        public Builder duration(long timeMs) {
            params.put("staytime", String.valueOf(timeMs));
            return this;
        }

        public void send() {
            // Events are built but silently dropped until setActive(true) has been called.
            if (liveCamEnabled) {
                new YMKSkincareLivecam(params).send();
            }
        }
    }

    private YMKSkincareLivecam(Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        addCommonParams(params);
    }

    public static YMKSkincareLivecam.Builder create(String operation) {
        return new YMKSkincareLivecam.Builder(operation);
    }

    /**
     * Clears the sticky score flag so the next session starts with "score_show" as "no".
     */
    public static void startSession() {
        scoreShown = false;
    }

    public static void setScoreShown(boolean shown) {
        if (shown) {
            scoreShown = true;
        }
    }

    public static void setSource(Source source) {
        YMKSkincareLivecam.source = source;
    }

    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam") ;

        private final String name;
        Source(String name) {
            this.name = name;
        }

        public String getValue() {
            return name;
        }
    }
}
