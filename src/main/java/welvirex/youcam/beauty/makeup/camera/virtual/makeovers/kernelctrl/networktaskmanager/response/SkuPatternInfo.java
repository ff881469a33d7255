/*
 * Reads one SKU pattern match from a JSON object string into final fields, using org.json opt
 * getters so missing keys give defaults: 0 for class_id, NaN for conf and an empty string for text
 * fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuPatternInfo {
    public final int classId;
    public final double confidence;
    public final String lookGuid;
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;
    private final JSONObject json;

    public SkuPatternInfo(final String json) throws IOException, JSONException {
        this.json = new JSONObject(json);
        classId = this.json.optInt("class_id");
        confidence = this.json.optDouble("conf");
        lookGuid = this.json.optString("look_guid");
        patternId = parsePatternId(this.json);
        skuType = this.json.optString("sku_type");
        skuGuid = this.json.optString("sku_guid");
        skuItemGuid = this.json.optString("sku_item_guid");
    }

    private static String parsePatternId(final JSONObject json) {
        final String id = json.optString("pattern_id");
        // optString turns a JSON null into the text null, so that text in any letter case is
        // mapped to an empty string.
        return "null".equalsIgnoreCase(id) ? "" : id;
    }
}
