package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The product information: the content version the server is at, and what that version brings. */
public class ProductInfoResponse extends ApiResponse {
    private final String version;
    private final String versionInfo;

    public ProductInfoResponse(String response) throws IOException, JSONException {
        super(response);
        version = json.optString("version", "");
        versionInfo = json.optString("versionInfo", "");
    }

    public String getVersion() {
        return version;
    }

    public String getVersionInfo() {
        return versionInfo;
    }
}
