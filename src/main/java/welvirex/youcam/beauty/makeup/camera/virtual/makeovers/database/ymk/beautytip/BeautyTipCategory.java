package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip;

import android.graphics.Rect;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A beauty-tip category of the server, from its JSON, which it keeps: "categoryId", "name",
 * "longName", "coverImgURL", the cover's "x", "y", "w", "h", its text's "textX", "textY", "textW",
 * "textH" and "lastModified".
 */
public final class BeautyTipCategory {
    private final JSONObject json;
    private boolean updated;

    public BeautyTipCategory(JSONObject json) throws JSONException {
        this.json = json;
        json.getLong("categoryId");
    }

    JSONObject toJson() {
        return json;
    }

    public long getId() {
        return json.optLong("categoryId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getLongName() {
        return json.optString("longName");
    }

    public URI getCoverImageUri() {
        return URI.create(json.optString("coverImgURL"));
    }

    public Rect getCoverRect() {
        return rect("x", "y", "w", "h");
    }

    public Rect getTextRect() {
        return rect("textX", "textY", "textW", "textH");
    }

    private Rect rect(String x, String y, String w, String h) {
        int left = json.optInt(x);
        int top = json.optInt(y);
        return new Rect(left, top, left + json.optInt(w), top + json.optInt(h));
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    /** Marks the category as changed since it was last cached. */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String toDebugString(long position) {
        return "BeautyTipCategory{position=" + position + ", id=" + getId() + ", updated=" + updated + ", " + json + "}";
    }
}
