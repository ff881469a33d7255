package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The ad units the server serves for the asked unit ids; kept whole (toJSONObject). */
public class AdUnitResponse extends ApiResponse {
    public AdUnitResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
