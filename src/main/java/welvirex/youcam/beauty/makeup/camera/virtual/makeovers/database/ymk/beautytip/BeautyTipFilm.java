package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/** A beauty-tip film of the server, from its JSON, which it keeps: "filmId", "description", "source", "thumbnailURL" and "url". */
public final class BeautyTipFilm {
    private final JSONObject json;

    public BeautyTipFilm(JSONObject json) throws JSONException {
        this.json = json;
        json.getLong("filmId");
    }

    JSONObject toJson() {
        return json;
    }

    public long getId() {
        return json.optLong("filmId");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** Where the film is hosted, e.g. "Youtube". */
    public String getSource() {
        return json.optString("source");
    }

    public URI getThumbnailUri() {
        return URI.create(json.optString("thumbnailURL"));
    }

    public URI getUrl() {
        return URI.create(json.optString("url"));
    }
}
