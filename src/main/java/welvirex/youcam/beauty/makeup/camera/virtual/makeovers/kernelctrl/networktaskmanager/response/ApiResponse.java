/*
 * Wraps one JSON reply from the network API. The constructor parses the text once, keeps both the
 * text and the object, and derives a status from its "status" member. Subclasses call the string
 * constructor first, then read the protected json and status fields to pull out their own data,
 * usually only when status is OK. The no-argument constructor yields an empty reply whose status
 * is OK and whose json is null, so getResult and toJSONObject then return null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    protected final String responseText;
    protected final JSONObject json;
    protected final YMKNetworkAPI.ResponseStatus status;

    public ApiResponse() {
        responseText = null;
        json = null;
        status = YMKNetworkAPI.ResponseStatus.OK;
    }

    /**
     * Throws JSONException when the text is not a JSON object or has no "status" member; a status
     * name that matches no ResponseStatus constant makes valueOf throw IllegalArgumentException.
     */
    public ApiResponse (String response) throws IOException, JSONException {
        responseText = response;
        json = new JSONObject(responseText);
        String value = json.getString("status");
        if (value == null)
            status = YMKNetworkAPI.ResponseStatus.ERROR;
        else
            status = YMKNetworkAPI.ResponseStatus.valueOf(value.toUpperCase(Locale.US));
    }

    public JSONObject toJSONObject() {
        return json;
    }

    /** The reply's "result" value (an object, array or text), or null when it has none. */
    public Object getResult() {
        return json != null ? json.opt("result") : null;
    }

    public YMKNetworkAPI.ResponseStatus getStatus() {
        return status;
    }
}
