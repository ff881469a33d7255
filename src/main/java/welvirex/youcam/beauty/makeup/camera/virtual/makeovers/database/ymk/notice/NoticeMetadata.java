package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.notice;

import org.json.JSONObject;

/** One notice of the server's notice list, as its JSON. */
public final class NoticeMetadata {
    private final JSONObject json;

    public NoticeMetadata(JSONObject json) {
        this.json = json;
    }

    /** When the notice was last changed ("lastModified"). */
    public long getLastModified() {
        return json.optLong("lastModified");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
