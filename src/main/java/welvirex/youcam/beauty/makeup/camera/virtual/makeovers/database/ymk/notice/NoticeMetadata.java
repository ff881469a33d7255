package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.notice;

import org.json.JSONObject;

/** One notice of the server's notice list, kept as the server sent it. */
public final class NoticeMetadata {
    private final JSONObject json;

    public NoticeMetadata(JSONObject json) {
        this.json = json;
    }
}
