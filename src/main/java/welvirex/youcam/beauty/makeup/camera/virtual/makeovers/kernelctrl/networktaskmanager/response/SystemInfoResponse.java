package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's system information for this account's locale; kept whole (toJSONObject). */
public class SystemInfoResponse extends ApiResponse {
    public SystemInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
