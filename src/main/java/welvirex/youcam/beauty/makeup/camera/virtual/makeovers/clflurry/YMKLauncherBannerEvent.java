/*
 * Reports home banner events through LauncherBannerEventBuilder, which starts its map with the
 * version and operation and then adds the banner id, live status and ad unit id. A shared shown
 * flag, read with isShown and written with setShown, lets callers report a banner's show only once
 * until they clear the flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

/**
 * The banner on the home screen: shown, tapped or slid, with its id, kind (live image or video)
 * and ad unit.
 */
public class YMKLauncherBannerEvent extends FlurryEvent {
    /**
     * Volatile so a flag set on one thread is read on another. send does not update it, so callers
     * must set it themselves.
     */
    private static volatile boolean shown;

    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        SLIP("slip");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum BannerStatus {
        /**
         * NOT_LIVE sends an empty live_status text.
         */
        NOT_LIVE(""),
        IMAGE("image"),
        VIDEO("video");

        final String name;

        BannerStatus(String name) {
            this.name = name;
        }
    }

    /** Whether the banner's show was already reported since it came into view. */
    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean isShown) {
        shown = isShown;
    }

    public static final class LauncherBannerEventBuilder {
        private final Map<String, String> params;

        public LauncherBannerEventBuilder(Operation operation) {
            params = buildVersionParams("1", operation.name);
        }

        public LauncherBannerEventBuilder setBannerId(String bannerId) {
            params.put("banner_id", bannerId);
            return this;
        }

        /**
         * Same as setBannerId with the banner's id; the banner object itself is not kept.
         */
        public LauncherBannerEventBuilder setBanner(LauncherBannerRequest.Banner banner) {
            return setBannerId(banner.getBannerId());
        }

        public LauncherBannerEventBuilder setBannerStatus(BannerStatus status) {
            // Stored under the key live_status, not under the builder method's name.
            params.put("live_status", status.name);
            return this;
        }

        public LauncherBannerEventBuilder setAdUnitId(String adUnitId) {
            params.put("ad_unit_id", adUnitId);
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(params).send();
        }
    }

    private YMKLauncherBannerEvent(Map<String, String> params) {
        super("YMK_Launcher_Banner", "1");
        addCommonParams(params);
    }
}
