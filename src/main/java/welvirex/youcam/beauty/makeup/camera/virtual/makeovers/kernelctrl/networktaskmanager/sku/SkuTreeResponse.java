/*
 * Describes the Gson model of the SKU tree reply: a list of entries pairing a SKU GUID with its
 * last-modified value. Fields are final and filled reflectively by Gson. The defaults hold only
 * when the reply omits a key, so getSkus yields an empty list and entries yield an empty GUID and
 * -1 in that case.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.sku;

import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@JsonModel
public class SkuTreeResponse extends GsonBaseResponse {
    private final String message;
    /**
     * The empty list is only the fallback when the reply has no skus key. Gson replaces it when
     * the key is present.
     */
    private final List<SkuCacheEntry> skus = Collections.emptyList();

    SkuTreeResponse() {
        message = "";
    }

    public List<SkuCacheEntry> getSkus() {
        return skus;
    }

    @JsonModel
    public static final class SkuCacheEntry {
        @SerializedName("skuGUID")
        private final String skuGuid;
        /**
         * -1 is the value left when the reply has no lastModified, distinguishing a missing
         * timestamp from any real one.
         */
        private final long lastModified;

        // Defaults are assigned here, not inline, so the getters return the values Gson sets
        SkuCacheEntry() {
            skuGuid = "";
            lastModified = -1L;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
