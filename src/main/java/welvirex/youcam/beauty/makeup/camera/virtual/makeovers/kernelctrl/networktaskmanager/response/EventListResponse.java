package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/** One page of the event list (event/list), kept as the server sent it. */
public class EventListResponse extends ApiResponse {
    public EventListResponse(String response) throws IOException, JSONException {
        super(response);
    }
}
