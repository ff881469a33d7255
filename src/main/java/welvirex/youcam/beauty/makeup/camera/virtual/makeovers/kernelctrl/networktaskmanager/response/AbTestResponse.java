package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The A/B test groups the server puts this user in. */
public class AbTestResponse extends ApiResponse {
    public AbTestResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
