/*
 * Maps a store-setting reply with two nested parts: the "result" object holds the filter guid
 * lists and the "storeSetting" object holds per-SKU hide lists. The getters reach through these
 * private holders and return their lists directly, so callers never see the holder types.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonModel;

@JsonModel
public class BrandStoreSettingResponse extends GsonBaseResponse {
    /**
     * Default holders, so the getters have lists to return when a part is absent.
     */
    private final FilterData result = new FilterData();
    private final StoreSettingData storeSetting = new StoreSettingData();

    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    public List<String> getFilterHighResolutionGuids() {
        return result.filterHighResolutionGuids;
    }

    /**
     * Returned without a read-only wrapper; each entry pairs a SKU guid with its item list.
     */
    public List<SkuItemsEntry> getHideSkus() {
        return storeSetting.hideSkus;
    }

    @JsonModel
    public static final class SkuItemsEntry {
        public final String skuGUID;
        public final List<String> items;

        /**
         * An empty guid and an empty item list stand for members an entry lacks.
         */
        private SkuItemsEntry() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }

    @JsonModel
    private static final class FilterData {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @JsonModel
    private static final class StoreSettingData {
        private final List<SkuItemsEntry> hideSkus = Collections.emptyList();
    }
}
