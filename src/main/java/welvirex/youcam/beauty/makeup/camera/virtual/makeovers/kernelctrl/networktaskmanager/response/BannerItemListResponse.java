/*
 * Builds the list of banner items from a reply whose top-level "result" member is an array of item
 * objects. The base constructor parses the text and status first, and only an OK reply is scanned.
 * parseBannerItems is public and static, so an already parsed object can be scanned the same way.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup.BannerItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerItemListResponse extends ApiResponse {
    /**
     * Null when the reply's status is not OK.
     */
    private final List<BannerItem> items;

    public BannerItemListResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = null;
        } else {
            JSONObject result = json;
            items = parseBannerItems(result);
        }
    }

    public static List<BannerItem> parseBannerItems(JSONObject result) throws JSONException {
        // Throws JSONException when "result" is missing or not an array, which aborts the
        // constructor.
        JSONArray jsonArray = result.getJSONArray("result");
        int count = jsonArray.length();
        List<BannerItem> items = new ArrayList<BannerItem>(count);

        // Each element that is not an object, or that BannerItem rejects, is dropped; a
        // three-element array whose middle entry is a plain string yields a two-item list.
        for (int i = 0; i < count; i++) {
            try {
                items.add(new BannerItem(jsonArray.getJSONObject(i)));
            } catch (Exception e) {
                // skip the invalid element
            }
        }

        return items;
    }
}
