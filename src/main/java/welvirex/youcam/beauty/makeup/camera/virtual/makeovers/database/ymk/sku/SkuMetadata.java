package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the server says of one SKU (a product line of a feature): its guid, type, vendor, dates,
 * download status and the choices (items) it offers; read from the server's JSON, which it keeps.
 */
public class SkuMetadata {
    /** The "no SKU" choice of a panel (built-in items). */
    public static final SkuMetadata NO_SKU_METADATA = new SkuMetadata("");

    private final JSONObject json;
    private final String guid;
    private final String type;
    private final String name;
    private final String vendor;
    private final long customerId;
    private final String customerGuid;
    private final long lastModified;
    private final String status;
    private final boolean enabled;
    private final boolean defaultDownload;
    private final long startTime;
    private final long endTime;
    private final List<SkuChoice> skuChoices;
    private JSONObject extraInfo;
    private JSONObject extraFlags;
    private boolean downloaded;
    private boolean deleted;

    /**
     * Reads the server's JSON: "skuGUID" is required; "lastModified", "type", "name", "vendor",
     * "customerId", "customerGUID", "status", "isEnabled" (true when absent), "isDefaultDownload",
     * "startDate"/"endDate" (milliseconds, 0 for no limit) and "items" ({"itemGUID", "name"}).
     */
    public SkuMetadata(JSONObject json, String defaultCountryId) throws JSONException {
        this.json = json;
        guid = json.getString("skuGUID");
        type = json.optString("type");
        name = json.optString("name");
        vendor = json.optString("vendor");
        customerId = json.optLong("customerId", -1L);
        customerGuid = json.optString("customerGUID");
        lastModified = json.optLong("lastModified", -1L);
        status = json.optString("status");
        enabled = json.optBoolean("isEnabled", true);
        defaultDownload = json.optBoolean("isDefaultDownload");
        startTime = json.optLong("startDate");
        endTime = json.optLong("endDate");
        final List<SkuChoice> choices = new ArrayList<>();
        final JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            choices.add(new SkuChoice(item.getString("itemGUID"), item.optString("name"), item.optString("shadeId"),
                    item.optString("actionUrl")));
        }
        skuChoices = Collections.unmodifiableList(choices);
        extraInfo = json.optJSONObject("extraInfo");
        extraFlags = json.optJSONObject("extraFlags");
    }

    /** A SKU known by its guid alone (no SKU, the perfect SKU): no server JSON, no choices. */
    public SkuMetadata(String guid) {
        json = new JSONObject();
        this.guid = guid;
        type = "";
        name = "";
        vendor = "";
        customerId = -1L;
        customerGuid = "";
        lastModified = -1L;
        status = "";
        enabled = true;
        defaultDownload = false;
        startTime = 0L;
        endTime = 0L;
        skuChoices = Collections.emptyList();
    }

    public SkuMetadata(SkuMetadata other) {
        json = other.json;
        guid = other.guid;
        type = other.type;
        name = other.name;
        vendor = other.vendor;
        customerId = other.customerId;
        customerGuid = other.customerGuid;
        lastModified = other.lastModified;
        status = other.status;
        enabled = other.enabled;
        defaultDownload = other.defaultDownload;
        startTime = other.startTime;
        endTime = other.endTime;
        skuChoices = other.skuChoices;
        extraInfo = other.extraInfo;
        extraFlags = other.extraFlags;
        downloaded = other.downloaded;
        deleted = other.deleted;
    }

    /** The SKU's display texts, links and resources (the server's "extraInfo"), or null. */
    public JSONObject getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** The SKU's switches (the server's "extraFlags"), or null. */
    public JSONObject getExtraFlags() {
        return extraFlags;
    }

    public void setExtraFlags(JSONObject extraFlags) {
        this.extraFlags = extraFlags;
    }

    /** Palette id to hex color string: the first colour of each of the SKU's downloaded palettes. */
    public java.util.Map<String, String> getPaletteColorMap() {
        final java.util.Map<String, String> colors = new java.util.LinkedHashMap<>();
        for (String paletteId : welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter.getPaletteIds(getGuid(), null)) {
            final java.util.List<com.pf.ymk.model.YMKPrimitiveData.Color> palette = welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter.getPalette(paletteId).getColors();
            if (!palette.isEmpty()) {
                colors.put(paletteId, String.format(java.util.Locale.US, "%06X", palette.get(0).getColor() & 0xFFFFFF));
            }
        }
        return colors;
    }

    /** The SKU's switches turn its colour picker on ("colorPicker"). */
    public boolean isColorPickerEnabled() {
        return extraFlags != null && extraFlags.optBoolean("colorPicker");
    }

    private java.net.URI uri(String key) {
        final String url = json.optString(key);
        try {
            return url.isEmpty() ? null : java.net.URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Where the SKU's images zip is downloaded from, or null when it has none. */
    public java.net.URI getImageZipUri() {
        return uri("imageZipUrl");
    }

    /** Where the SKU's content (templates) zip is downloaded from, or null when it has none. */
    public java.net.URI getContentZipUri() {
        return uri("contentZipUrl");
    }

    /** Where the SKU's DFP (ad) zip is downloaded from, or null when it has none. */
    public java.net.URI getDfpZipUri() {
        return uri("dfpUrl");
    }

    public String getImageZipMd5() {
        return json.optString("imageZipMd5");
    }

    public String getContentZipMd5() {
        return json.optString("contentZipMd5");
    }

    public String getDfpZipMd5() {
        return json.optString("dfpZipMd5");
    }

    /** The version of the SKU's files: its last modification. */
    public long getVersion() {
        return lastModified;
    }

    public String getThumbnailPath() {
        return json.optString("thumbnail");
    }

    public String getPreviewPath() {
        return json.optString("preview");
    }

    /** Where the SKU stands among its vendor's SKUs. */
    public int getOrder() {
        return json.optInt("order");
    }

    /** The server's numeric id of the SKU ("skuId"; the collage templates are asked for by it); -1 when it has none. */
    public long getSkuId() {
        return json.optLong("skuId", -1L);
    }

    /** The server's JSON of the SKU. */
    public JSONObject getRawMetadata() {
        return json;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public long getCustomerId() {
        return customerId;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** The download status the server gives, e.g. "DOWNLOAD" for a SKU to fetch at once. */
    public String getStatus() {
        return status;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefaultDownload() {
        return defaultDownload;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Whether the time lies within the SKU's dates. */
    public boolean isValidAt(long time) {
        return (startTime <= 0 || startTime <= time) && (endTime <= 0 || time <= endTime);
    }

    public List<SkuChoice> getSkuChoices() {
        return skuChoices;
    }

    /** The guids of the SKU's items, in their order. */
    public List<String> getItemGuids() {
        List<String> guids = new ArrayList<>();
        for (SkuChoice choice : skuChoices)
            guids.add(choice.getGuid());
        return guids;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** The same SKU in the same version. */
    public boolean isSame(SkuMetadata other) {
        return other != null && guid.equals(other.guid) && lastModified == other.lastModified;
    }

    /** The same SKU in the same version; a null first one is never the same. */
    public static boolean isSame(SkuMetadata a, SkuMetadata b) {
        return a != null && a.isSame(b);
    }

    /** The SKU's full product name ("longName"); empty when the server gives only the name. */
    public String getLongName() {
        return json.optString("longName");
    }

    /** The series (product line of a brand) the SKU belongs to ("skuSeriesId"). */
    public String getSkuSeriesId() {
        return json.optString("skuSeriesId");
    }

    /** The feature sub type's name ("subType"), for ItemSubType.fromName. */
    public String getSubType() {
        return json.optString("subType");
    }

    /** Makes the metadata of a SKU the app puts together itself, such as a SKU set's. */
    public static final class Builder {
        private final JSONObject json = new JSONObject();

        public Builder(String guid) {
            put("skuGUID", guid);
        }

        private Builder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder vendor(String vendor) {
            return put("vendor", vendor);
        }

        public Builder type(String type) {
            return put("type", type);
        }

        public Builder seriesId(String seriesId) {
            return put("skuSeriesId", seriesId);
        }

        public SkuMetadata build() {
            try {
                return new SkuMetadata(json, "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One item a SKU offers, such as a shade. */
    public static final class SkuChoice {
        private final String guid;
        private final String name;
        private final String shadeId;
        private final String actionUrl;

        public SkuChoice(String guid, String name) {
            this(guid, name, "", "");
        }

        /** An item of the server's JSON: its "shadeId" and its product page ("actionUrl") may be empty. */
        SkuChoice(String guid, String name, String shadeId, String actionUrl) {
            this.guid = guid;
            this.name = name;
            this.shadeId = shadeId;
            this.actionUrl = actionUrl;
        }

        public String getShadeId() {
            return shadeId;
        }

        /** The item's product page; empty when it has none. */
        public android.net.Uri getActionUri() {
            return android.net.Uri.parse(actionUrl);
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }
    }
}
