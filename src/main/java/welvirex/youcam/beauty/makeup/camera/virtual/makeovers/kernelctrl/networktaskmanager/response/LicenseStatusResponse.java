package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** A contest's licence status reply, kept whole per contest by the network cache. */
public class LicenseStatusResponse extends ApiResponse {
    public LicenseStatusResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
