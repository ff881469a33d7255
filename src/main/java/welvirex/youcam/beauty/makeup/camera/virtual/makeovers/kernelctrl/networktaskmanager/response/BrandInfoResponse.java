/*
 * Keeps the brand details reply as ApiResponse parses it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** One brand's details. */
public class BrandInfoResponse extends ApiResponse {
    public BrandInfoResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
