/*
 * Reads the color code from a reply parsed by the base class.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;

public class BuiltInColorResponse extends ApiResponse {
    public BuiltInColorResponse(String response) throws ParseException, IOException, JSONException {
        super(response);
    }

    /**
     * Returns "" when the reply has no "colorCode" member; the constructor always sets json, so it
     * is not null here.
     */
    public String getColorCode() {
        return json.optString("colorCode", "");
    }
}
