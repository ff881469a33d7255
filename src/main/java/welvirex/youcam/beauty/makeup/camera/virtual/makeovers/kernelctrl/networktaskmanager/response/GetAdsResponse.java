/*
 * Nested models mirror an ads reply: a status and a list of results, each pairing an ad unit ID
 * with items that name an ad source and carry two display counters. No constructor or parsing is
 * defined here, so the models are filled elsewhere.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends ApiResponse {

    public static class Ads extends Model {
        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public AdUnit adUnit;
            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnit extends Model {
                public String adUnitID;
            }

            public static class AdUnitItem extends Model {
                public String adSource;
                public String adSourceId;
                public int showMaxTimesPerDay;
                public int showInTimes;
            }
        }
    }
}
