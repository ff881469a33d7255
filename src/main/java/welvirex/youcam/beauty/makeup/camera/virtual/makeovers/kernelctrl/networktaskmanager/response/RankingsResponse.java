package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The rankings of the asked items. */
public class RankingsResponse extends ApiResponse {
    public RankingsResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
