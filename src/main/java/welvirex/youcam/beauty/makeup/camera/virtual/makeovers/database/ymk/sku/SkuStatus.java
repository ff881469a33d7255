package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku;

import org.json.JSONObject;

/** The server's status of one SKU type: the type and when its SKUs last changed ("type", "lastModified"). */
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
