package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.notice;

import org.json.JSONObject;

/** One notice of the server's notice list, as its JSON; no caller reads a field yet. */
public final class NoticeMetadata {
    private final JSONObject json;

    public NoticeMetadata(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
