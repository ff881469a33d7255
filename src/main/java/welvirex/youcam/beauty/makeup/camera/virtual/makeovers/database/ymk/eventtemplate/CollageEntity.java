package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/** A collage (frame) template of the server: its id, type and download address, from its JSON, which it keeps. */
public final class CollageEntity {
    private final JSONObject json;
    private final String id;
    private final String type;
    private final URI uri;

    /** Reads "id" (required), "type" and "downloadUrl". */
    public CollageEntity(JSONObject json) throws JSONException {
        this.json = json;
        id = json.getString("id");
        type = json.optString("type");
        uri = URI.create(json.optString("downloadUrl"));
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public URI getUri() {
        return uri;
    }

    public JSONObject toJSONObject() {
        return json;
    }
}
