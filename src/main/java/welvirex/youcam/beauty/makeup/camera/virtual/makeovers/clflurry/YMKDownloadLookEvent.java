/*
 * Reports one step of a look download. LookEventBuilder starts a map with version, status and
 * source, and its optional setters add the look id, last-modified time, duration and cancelled
 * flag. send passes the map to a new event. Numbers are stored as decimal text.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a look download (requested, started, completed, available, failed), with its time
 * since the request and where it was asked for.
 */
public class YMKDownloadLookEvent extends FlurryEvent {
    public enum Status {
        CLICK_DOWNLOAD("click_download"),
        START_DOWNLOAD("start_download"),
        COMPLETE_DOWNLOAD("complete_download"),
        LOOK_AVAILABLE("look_available"),
        FAIL_DOWNLOAD("fail_download");

        final String name;

        Status(String name) {
            this.name = name;
        }
    }

    public enum Source {
        CAM("cam");

        final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public static final class LookEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public LookEventBuilder(Status status, Source source) {
            params.put("ver", "1");
            params.put("status", status.name);
            params.put("source", source.name);
        }

        /**
         * The id goes under the key look_guid.
         */
        public LookEventBuilder setLookId(String lookId) {
            params.put("look_guid", lookId);
            return this;
        }

        /**
         * Stored as decimal text through String.valueOf, with no unit conversion; for example 1500
         * becomes "1500".
         */
        public LookEventBuilder setLastModified(long lastModified) {
            params.put("last_modified", String.valueOf(lastModified));
            return this;
        }

        /**
         * The caller's milliseconds go in unchanged, so a step that took 2.5 seconds is sent as
         * "2500".
         */
        public LookEventBuilder setDurationMillis(long millis) {
            params.put("duration", String.valueOf(millis));
            return this;
        }

        /**
         * The boolean is turned into text by yesNo before it is stored.
         */
        public LookEventBuilder setCancelled(boolean cancelled) {
            params.put("cancelled", yesNo(cancelled));
            return this;
        }

        public void send() {
            new YMKDownloadLookEvent(params).send();
        }
    }

    private YMKDownloadLookEvent(Map<String, String> params) {
        // Only the event name goes to the superclass; the version is already in the map as ver.
        super("YMK_Download_Look");
        addCommonParams(params);
    }
}
