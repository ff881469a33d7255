/*
 * Model for a SKU set reply: each result envelope carries a guid, type, expiry text and timestamp
 * around an SkuSet2 payload, which lists its SKU item keys and supported patterns. SerializedName
 * maps snake_case JSON keys to the Java fields, the package-private no-argument constructors give
 * the defaults that stand for keys the JSON lacks, and the public constructors build the same
 * objects in code. getPayloads flattens the envelopes into their payloads in order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.skuset.SkuSetSupportedPattern;

@JsonModel
public final class SkuSetResponse extends GsonBaseResponse {

    /**
     * The empty default holds when the reply has no result key, so getPayloads then returns an
     * empty list.
     */
    private final List<SkuSetEnvelope> result = Collections.emptyList();

    @JsonModel
    public static final class SkuSetEnvelope {

        public final String guid;
        public final String type;
        public final SkuSet2 payload;
        public final String expiredDate;
        public final long lastModified;

        public SkuSetEnvelope() {
            guid = "";
            type = "";
            // An envelope without a payload key keeps null here, and getPayloads passes that null
            // into its list.
            payload = null;
            expiredDate = "";
            lastModified = 0L;
        }
    }

    @JsonModel
    public static final class SkuSet2 {

        @SerializedName("skuset_id")
        public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;
        @SerializedName("shopping_url")
        public final String shoppingUrl;
        public final String vendor;
        @SerializedName("customer_id")
        public final String customerId;
        @SerializedName("makeup_version")
        public final int makeupVersion;
        public final long lastModified;
        /**
         * Kept private so callers reach it only through getItems, which returns a read-only view.
         */
        private final List<SkuItemKey> items;
        @SerializedName("supported_patterns")
        private final List<SupportedPattern> supportedPatterns;

        @SuppressWarnings("SameParameterValue")
        public SkuSet2(final String skuSetId, final String type, final String name,
                       final String thumbnail, final String shoppingUrl, final String vendor,
                       final String customerId, final int makeupVersion, final long lastModified,
                       final List<SkuItemKey> items, final List<SupportedPattern> supportedPatterns) {
            // Stores the given lists as passed; the getters wrap them without copying, so later
            // changes to the caller's lists show through.
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        /**
         * Used for parsing; every string defaults to empty and the numbers to zero.
         */
        SkuSet2() {
            skuSetId = "";
            type = "";
            name = "";
            thumbnail = "";
            shoppingUrl = "";
            vendor = "";
            customerId = "";
            makeupVersion = 0;
            lastModified = 0L;
            // Empty lists give getItems and getSupportedPatterns something non-null to wrap when
            // the keys are absent.
            items = Collections.emptyList();
            supportedPatterns = Collections.emptyList();
        }

        public List<SkuItemKey> getItems() {
            return Collections.unmodifiableList(items);
        }

        public List<SupportedPattern> getSupportedPatterns() {
            return Collections.unmodifiableList(supportedPatterns);
        }
    }

    @JsonModel
    public static final class SkuItemKey {
        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;

        @SuppressWarnings("SameParameterValue")
        public SkuItemKey(final String skuGuid, final String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }

        SkuItemKey() {
            skuGuid = "";
            itemGuid = "";
        }
    }

    @JsonModel
    public static final class SupportedPattern {
        @SerializedName("pattern_guid")
        public final String patternGuid;
        public final String thumbnail;
        @SerializedName("color_references")
        private final List<SkuSetSupportedPattern.ColorReference> colorReferences;
        @SerializedName("ombre_range")
        public final float ombreRange;
        @SerializedName("ombre_line_offset")
        public final float ombreLineOffset;

        @SuppressWarnings("SameParameterValue")
        public SupportedPattern(final String patternGuid, final String thumbnail, final float ombreRange, final float ombreLineOffset, final List<SkuSetSupportedPattern.ColorReference> colorReferences) {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        SupportedPattern() {
            patternGuid = "";
            thumbnail = "";
            colorReferences = Collections.emptyList();
            // A pattern parsed without ombre_range gets 0.4, and one without ombre_line_offset
            // gets 0.
            ombreRange = 0.4f;
            ombreLineOffset = 0.0f;
        }

        public List<SkuSetSupportedPattern.ColorReference> getColorReferences() {
            return Collections.unmodifiableList(colorReferences);
        }
    }

    public List<SkuSet2> getPayloads() {
        // A new list on each call, e.g. three envelopes give three payloads in the same order,
        // even if some are null.
        final List<SkuSet2> ret = new ArrayList<>();
        for (final SkuSetEnvelope envelope : result) {
            ret.add(envelope.payload);
        }
        return ret;
    }
}
