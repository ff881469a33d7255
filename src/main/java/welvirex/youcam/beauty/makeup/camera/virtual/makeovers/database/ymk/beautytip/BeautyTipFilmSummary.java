/*
 * Wraps the JSON of one category's film-list summary. Only "categoryId" is checked when it is
 * built; every getter returns 0 when its key is missing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's summary of one category's film list: "id", "categoryId", "version" and "lastModified". */
public final class BeautyTipFilmSummary {
    private final JSONObject json;

    public BeautyTipFilmSummary(JSONObject json) throws JSONException {
        this.json = json;
        // getLong throws when categoryId is absent or not a number, so no summary exists without
        // one. The value itself is discarded.
        json.getLong("categoryId");
    }

    public long getId() {
        return json.optLong("id");
    }

    public long getCategoryId() {
        return json.optLong("categoryId");
    }

    public long getVersion() {
        return json.optLong("version");
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }
}
