package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import org.json.JSONObject;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/** A SKU as the server's status lists it: its JSON and the metadata read from it. */
public class SkuStatusEntry {
    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuStatusEntry(JSONObject json, SkuMetadata metadata) {
        this.json = json;
        this.metadata = metadata;
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }
}
