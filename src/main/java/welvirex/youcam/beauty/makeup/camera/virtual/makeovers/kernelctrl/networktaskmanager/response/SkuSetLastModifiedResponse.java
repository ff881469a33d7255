/*
 * Model for a reply listing SKU sets by guid, each with a type and a last-modified time.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public final class SkuSetLastModifiedResponse extends GsonBaseResponse {

    /**
     * The empty default stands when parsing does not fill the field; getResult wraps it in a
     * read-only view.
     */
    private final List<SkuSetLastModified> result = Collections.emptyList();

    @JsonModel
    public static final class SkuSetLastModified {
        @SerializedName("guid")
        public final String skuSetId;
        public final String type;
        public final Long lastModified;

        SkuSetLastModified() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
    }

    public List<SkuSetLastModified> getResult() {
        return Collections.unmodifiableList(result);
    }
}
