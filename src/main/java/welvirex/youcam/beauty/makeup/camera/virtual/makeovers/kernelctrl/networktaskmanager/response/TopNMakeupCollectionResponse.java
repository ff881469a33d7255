/*
 * A reply model listing resource items, each carrying a guid, in the order the list holds them.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

/** The top makeup collections: their resource guids, most popular first. */
@JsonModel
public class TopNMakeupCollectionResponse extends GsonBaseResponse {
    /**
     * Starts as an empty, unmodifiable list, so getItems gives a list even when nothing is set.
     */
    private final List<ResourceItem> items = Collections.emptyList();

    public List<ResourceItem> getItems() {
        return items;
    }

    @JsonModel
    public static final class ResourceItem {
        /**
         * Public and without default: null for an item that carries no guid.
         */
        public String guid;
    }
}
