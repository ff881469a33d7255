package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPWebStoreHelper;

import com.pf.common.annotation.JsonModel;

@JsonModel
public final class MakeupCollectionResponse extends GsonBaseResponse {
    /**
     * This empty list is only a default for when the JSON has no "result" array.
     */
    private final List<PayloadGroupEntry> result = Collections.emptyList();

    public List<PayloadGroupEntry> getResult() {
        return Collections.unmodifiableList(result);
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
