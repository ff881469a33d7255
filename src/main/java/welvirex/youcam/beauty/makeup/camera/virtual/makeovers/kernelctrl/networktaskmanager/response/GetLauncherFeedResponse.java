/*
 * Parses a launcher feed reply into a list of card IDs when the status is OK.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;

public class GetLauncherFeedResponse extends ApiResponse {
    private List<ResultListItem> resultList;

    public static class ResultListItem extends Model {
        public String cardId;
    }

    public GetLauncherFeedResponse(final String responseText) throws IOException, JSONException {
        super(responseText);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // resultList stays null for any non-OK status, so callers of getResultList must check
            // for null.
            return;
        }

        // getJSONArray throws JSONException if the key is missing or not an array, which fails
        // construction.
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }
}
