/*
 * Turns a reply's "contestList" array into ContestItem objects, each of which can become
 * ContentValues under the storage column names. A second constructor wraps contests already at
 * hand; it goes through the base no-argument constructor, so its status is OK and toJSONObject
 * returns null. A non-OK reply leaves the list empty.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestListResponse extends ApiResponse {
    /**
     * Never null; getItems hands out this list itself.
     */
    private final List<ContestItem> contests = new ArrayList<>();

    public ContestListResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // error occurs
        }
        else {
            // optJSONArray returns null when "contestList" is missing or not an array, and the
            // count of 0 then gives an empty list instead of an exception.
            JSONArray list = json.optJSONArray("contestList");
            int count = list != null ? list.length() : 0;

            for (int i = 0; i < count; i++) {
                // ContestItem uses opt getters, but a non-object element still makes getJSONObject
                // throw and aborts the constructor.
                ContestItem contestInfo = new ContestItem(list.getJSONObject(i));
                contests.add(contestInfo);
            }
        }
    }

    /**
     * Copies the given items into this response's own list; a null list makes addAll throw
     * NullPointerException.
     */
    public ContestListResponse(List<ContestItem> contestInfoList) {
        this.contests.addAll(contestInfoList);
    }

    public List<ContestItem> getItems() {
        return contests;
    }

    public static class ContestItem {
        public final String lookGuid;
        public final int contestId;
        public final String imageUrl;
        /**
         * Read from the "endDate" member.
         */
        public final long endTime;
        private final JSONObject json;

        /**
         * Keeps the source object for toContentValues; the opt getters give "" for a missing text
         * and 0 for a missing number, so a contest with no "endDate" gets endTime 0.
         */
        public ContestItem(JSONObject json) {
            this.json = json;

            lookGuid = json.optString("guid");
            contestId = json.optInt("contestId");
            imageUrl = json.optString("imageURL");
            endTime = json.optLong("endDate");
        }

        /**
         * Stores the whole source object as text beside the parsed fields and fills the two extra
         * columns with empty strings.
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("ContestId", contestId);
            values.put("ContestGUID", lookGuid);
            values.put("ContestEndDate", endTime);
            values.put("JsonString", json.toString());
            values.put("Ext_1", "");
            values.put("Ext_2", "");
            return values;
        }
    }
}
