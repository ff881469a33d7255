package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

import org.json.JSONObject;

/** The server's status of the makeup category list: when it last changed ("lastModified"). */
public final class MKCategoryV2Status {
    private final long lastModified;

    public MKCategoryV2Status(JSONObject json) {
        lastModified = json.optLong("lastModified");
    }

    public long getLastModified() {
        return lastModified;
    }
}
