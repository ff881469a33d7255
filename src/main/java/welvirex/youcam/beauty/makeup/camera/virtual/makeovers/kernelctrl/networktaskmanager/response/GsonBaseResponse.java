/*
 * Base for responses mapped by Gson. It supplies one shared Gson instance and turns the object
 * back into an org.json JSONObject. It also converts the status string into a ResponseStatus
 * constant.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

@JsonModel
public class GsonBaseResponse {
    public static final Gson GSON = new GsonBuilder().create();

    private final String status = YMKNetworkAPI.ResponseStatus.OK.name();

    /** The response as JSON again, for the caches that keep JSON. */
    public JSONObject toJSONObject() {
        try {
            // Gson serializes the fields of the runtime subclass, including status, and the
            // resulting text is parsed back into a JSONObject.
            return new JSONObject(GSON.toJson(this));
        } catch (JSONException e) {
            // The checked JSONException is wrapped in an unchecked exception, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    public final YMKNetworkAPI.ResponseStatus parseResponseStatus() {
        // A null or empty status maps to ERROR.
        if(TextUtils.isEmpty(status))
            return YMKNetworkAPI.ResponseStatus.ERROR;

        // to avoid constant mismatch
        final String formattedStatus = status.toUpperCase(Locale.US);

        try {
            return YMKNetworkAPI.ResponseStatus.valueOf(formattedStatus);
        } catch (Throwable throwable) {
            final String TAG = "GsonBaseResponse";
            Log.error(TAG, "get enum for status: " + status + " error: ", throwable);
            return YMKNetworkAPI.ResponseStatus.UNKNOWN_STATUS;
        }

    }
}
