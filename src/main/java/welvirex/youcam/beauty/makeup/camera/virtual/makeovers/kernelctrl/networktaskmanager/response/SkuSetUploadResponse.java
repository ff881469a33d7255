package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The server's answer to an uploaded SKU set: the id it keeps the set under ("result"). */
public class SkuSetUploadResponse extends ApiResponse {
    public SkuSetUploadResponse(String response) throws IOException, JSONException {
        super(response);
    }

    public String getResult() {
        return json.optString("result");
    }
}
