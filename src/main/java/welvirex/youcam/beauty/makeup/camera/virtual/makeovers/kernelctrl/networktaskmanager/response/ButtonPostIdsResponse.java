/*
 * Builds a map from button ids to post ids out of a "resultList" array. The constructor runs the
 * public static parser only on an OK status, so getButtonPostIds returns null for any other
 * status. The parser can also be called directly on any JSONObject.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonPostIdsResponse extends ApiResponse {
    private Map<String, Long> buttonPostIds;

    public ButtonPostIdsResponse(final String jsonObjectInString)
            throws IOException, JSONException {
        super(jsonObjectInString);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        buttonPostIds = parseButtonPostIds(json);
    }

    public Map<String, Long> getButtonPostIds() {
        return this.buttonPostIds;
    }

    public static Map<String, Long> parseButtonPostIds(final JSONObject json) {
        final Map<String, Long> buttonPostIds = new HashMap<>();
        try {
            final JSONArray array = json.getJSONArray("resultList");
            for (int i = 0; i < array.length(); i++) {
                // optString gives "" and optLong gives 0 when a field is absent, and a repeated
                // buttonId keeps the last postId.
                buttonPostIds.put(((JSONObject) array.get(i)).optString("buttonId"), ((JSONObject) array.get(i)).optLong("postId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return buttonPostIds;
    }
}
