package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku;

import org.json.JSONObject;

/** One SKU type's last change on the server, as the status reply lists it. */
public final class SkuStatus {
    private final String type;
    private final long lastModified;

    public SkuStatus(JSONObject json) {
        type = json.optString("type");
        lastModified = json.optLong("lastModified");
    }

    public String getType() {
        return type;
    }

    public long getLastModified() {
        return lastModified;
    }
}
