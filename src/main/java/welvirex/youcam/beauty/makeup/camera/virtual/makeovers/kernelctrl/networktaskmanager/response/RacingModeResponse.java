/*
 * A reply model holding a list of results, each with a racingMode flag that callers read through
 * getResults.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

/** Whether the launcher's ad units run in racing mode (ads before banners). */
@JsonModel
public class RacingModeResponse extends GsonBaseResponse {
    /**
     * Starts as an empty, unmodifiable list, so getResults gives a list even before any result is
     * set.
     */
    private final List<Result> results = Collections.emptyList();

    public List<Result> getResults() {
        return results;
    }

    @JsonModel
    public static final class Result {
        /**
         * A result that never gets the flag keeps the Java default, false.
         */
        private boolean racingMode;

        public boolean isRacingMode() {
            return racingMode;
        }
    }
}
