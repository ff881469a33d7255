package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The settings the server gives for the user's country and language; cached whole (toJSONObject). */
public class SettingsWithCountryResponse extends ApiResponse {
    public SettingsWithCountryResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
