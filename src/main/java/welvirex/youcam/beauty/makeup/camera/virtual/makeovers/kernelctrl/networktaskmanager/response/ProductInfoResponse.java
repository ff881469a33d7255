package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The product information of the user's country; kept whole (toJSONObject). */
public class ProductInfoResponse extends ApiResponse {
    public ProductInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
