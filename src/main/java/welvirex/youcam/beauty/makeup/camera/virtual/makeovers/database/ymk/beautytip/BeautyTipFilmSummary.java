package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import org.json.JSONObject;

/** One beauty-tip film category's version and last change, as the server reports it. */
public final class BeautyTipFilmSummary {
    private final long id;
    private final long categoryId;
    private final long version;
    private final long lastModified;

    public BeautyTipFilmSummary(JSONObject json) {
        id = json.optLong("id");
        categoryId = json.optLong("categoryId");
        version = json.optLong("version");
        lastModified = json.optLong("lastModified");
    }

    public long getId() {
        return id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getVersion() {
        return version;
    }

    public long getLastModified() {
        return lastModified;
    }
}
