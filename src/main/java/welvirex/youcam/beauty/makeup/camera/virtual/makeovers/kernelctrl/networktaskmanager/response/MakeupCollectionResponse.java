package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;

import com.pf.common.annotation.JsonModel;
import com.perfectcorp.model.Model;

@JsonModel
public final class MakeupCollectionResponse extends GsonBaseResponse {
    /**
     * This empty list is only a default for when the JSON has no "result" array.
     */
    private final List<PayloadGroupEntry> result;

    public MakeupCollectionResponse() {
        result = Collections.emptyList();
    }

    /** The response from its JSON text, as toJSONObject keeps it. */
    public MakeupCollectionResponse(String json) {
        result = GSON.fromJson(json, MakeupCollectionResponse.class).result;
    }

    public List<PayloadGroupEntry> getResult() {
        return Collections.unmodifiableList(result);
    }

    /** The collections of the result as shop items (each with its guid). */
    public List<ShopItem> getShopItems() {
        final List<ShopItem> items = new ArrayList<>();
        for (PayloadGroupEntry entry : result) {
            items.add(Model.parse(ShopItem.class, GSON.toJson(entry)));
        }
        return items;
    }

    @JsonModel
    public static final class PayloadGroupEntry {
        public final String guid;
        public final String type;
        public final IAPWebStoreHelper.Payload payload;
        public final String expiredDate;
        public final long lastModified;

        /**
         * Empty defaults keep fields non-null when the JSON omits them.
         */
        public PayloadGroupEntry() {
            guid = "";
            type = "";
            payload = new IAPWebStoreHelper.Payload();
            expiredDate = "";
            lastModified = 0;
        }
    }
}
