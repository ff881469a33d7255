package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** The newest template versions the server has for the asked types; kept whole (toJSONObject). */
public class TemplateVersionResponse extends ApiResponse {
    public TemplateVersionResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
