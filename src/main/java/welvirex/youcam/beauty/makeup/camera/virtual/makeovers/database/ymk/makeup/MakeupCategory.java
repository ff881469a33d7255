package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup;

import org.json.JSONException;
import org.json.JSONObject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** A makeup category of the server's "more makeup" list, from its JSON, which it keeps: "categoryId", "name", "isVisible" and "lastModified". */
public final class MakeupCategory {
    private final JSONObject json;
    private boolean updated;

    public MakeupCategory(JSONObject json) throws JSONException {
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

    /** The picture of the category: the server's list names none, so the look placeholder. */
    public int getImage() {
        return R.drawable.thumb_look_placeholder;
    }

    public boolean isVisible() {
        return json.optBoolean("isVisible", true);
    }

    public long getLastModified() {
        return json.optLong("lastModified");
    }

    /** Marks the category as changed since it was last cached, which shows it as new. */
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isNew() {
        return updated;
    }
}
