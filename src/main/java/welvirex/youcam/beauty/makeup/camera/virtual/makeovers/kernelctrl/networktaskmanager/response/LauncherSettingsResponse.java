package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The launcher's server settings; the reply is kept whole (toJSONObject) by the network cache. */
public class LauncherSettingsResponse extends ApiResponse {
    public LauncherSettingsResponse(String response) throws IOException, JSONException {
        super(response);
    }

    /** The customers whose launcher settings the reply holds; the cache keeps no reply without any. */
    public List<Long> getCustomerIds() {
        List<Long> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("customerIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optLong(i));
        }
        return ids;
    }

    /** The launcher's card ids in their order ("cards"); null when the reply lists none. */
    public List<String> getCardOrder() {
        JSONArray array = json.optJSONArray("cards");
        if (array == null) {
            return null;
        }
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            cards.add(array.optString(i));
        }
        return cards;
    }
}
