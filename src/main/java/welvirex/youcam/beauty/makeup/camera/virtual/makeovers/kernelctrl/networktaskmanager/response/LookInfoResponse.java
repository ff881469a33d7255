package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's system information for this account's locale: the looks it knows, each with its
 * version, image url and tutorial url ("looks": [{guid, version, url, tutorialUrl}]).
 */
public class LookInfoResponse extends ApiResponse {
    public LookInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }

    public static class LookInfo {
        public final long version;
        public final String url;
        public final String tutorialUrl;

        LookInfo(JSONObject look) {
            version = look.optLong("version", -1);
            url = look.optString("url");
            tutorialUrl = look.optString("tutorialUrl");
        }
    }

    /** The looks by lower-cased guid; empty when the response is not OK. */
    public static Map<String, LookInfo> toMap(LookInfoResponse response) {
        return response != null && response.getStatus() == YMKNetworkAPI.ResponseStatus.OK ? toMap(response.json) : new HashMap<>();
    }

    /** The looks of a cached response text; empty when there is none. */
    public static Map<String, LookInfo> toMap(String json) {
        try {
            return TextUtils.isEmpty(json) ? new HashMap<>() : toMap(new JSONObject(json));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, LookInfo> toMap(JSONObject json) {
        Map<String, LookInfo> map = new HashMap<>();
        JSONArray looks = json.optJSONArray("looks");
        for (int i = 0; looks != null && i < looks.length(); i++) {
            JSONObject look = looks.optJSONObject(i);
            if (look != null && !TextUtils.isEmpty(look.optString("guid"))) {
                map.put(look.optString("guid").toLowerCase(), new LookInfo(look));
            }
        }
        return map;
    }
}
