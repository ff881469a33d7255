package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The launcher's server settings; the reply is kept whole (toJSONObject) by the network cache. */
public class LauncherSettingsResponse extends ApiResponse {
    public LauncherSettingsResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
